/*
 * Mutable holder for one street address: the street id, its own id, two number fields, a subtitle
 * taken from the constructor's info argument, and the create_button flag.
 */
package pl.velrera.customdata.helper;

public class JobStreetAddressItem{
	public int s_id;
	public int id;			//identyfikator adresu
	public String number;
	public String number2;
	public String subtitle;
	/**
	 * A boxed Boolean, so it may be null, and isButton_add() returns it unchanged.
	 */
	public Boolean button_add;

	public JobStreetAddressItem(int streetId, int id, String number, String number2, String info, Boolean create_button){
		this.s_id = streetId;
		this.id = id;
		this.number = number;
		this.number2 = number2;
		this.subtitle = info;
		this.button_add = create_button;
	}
	
	public Boolean isButton_add(){
		return button_add;
	}
	
	public int getStreetId(){
		return s_id;
	}
	
	public String getNumber(){
		return number;
	}
	
	public String getNumber2(){
		return number2;
	}
	
	public String getSubtitle(){
		return subtitle;
	}
	
	public int getId(){
		return id;
	}
	
	public void setStreetId(int s_id){
		this.s_id = s_id;
	}
	
	public void setNumber(String n){
		number = n;
	}
	
	public void setNumber2(String n){
		number2 = n;
	}
	
	public void setId(int id){
		this.id = id;
	}
}
