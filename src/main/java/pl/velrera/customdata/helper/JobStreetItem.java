/*
 * Mutable holder for one street: its city id, its own id, its name and the create_button flag,
 * kept as a boxed Boolean that may be null.
 */
package pl.velrera.customdata.helper;

public class JobStreetItem{
	public int c_id;
	public int id;
	public String name;
	public Boolean button_add;

	public JobStreetItem(int cityId, int id, String name, Boolean create_button){
		this.c_id = cityId;
		this.id = id;
		this.name = name;
		this.button_add = create_button;
	}
	
	public Boolean isButton_add(){
		return button_add;
	}
	
	public int getCityId(){
		return c_id;
	}
	public String getName(){
		return name;
	}
	public int getId(){
		return id;
	}
	public void setCityId(int c_id){
		this.c_id = c_id;
	}
	public void setName(String n){
		name = n;
	}
	public void setId(int id){
		this.id = id;
	}
}
