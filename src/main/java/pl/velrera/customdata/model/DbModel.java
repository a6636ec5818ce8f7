/*
 * Model with a no-argument constructor and a query method whose body is empty.
 */
package pl.velrera.customdata.model;

public class DbModel {

    public DbModel(){
    }

    public void query(String query){
    }
}
