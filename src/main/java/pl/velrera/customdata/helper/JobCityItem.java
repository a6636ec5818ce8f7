/*
 * Holds a city entry's id and name, plus a button_add flag taken from the constructor's
 * create_button argument, all in public fields.
 */
package pl.velrera.customdata.helper;

public class JobCityItem{
	public int id;
	public String name;
	public Boolean button_add;

	public JobCityItem(int id, String name, Boolean create_button){
		this.id = id;
		this.name = name;
		this.button_add = create_button;
	}

	public Boolean isButton_add(){
		return button_add;
	}

	public String getName(){
		return name;
	}
}
