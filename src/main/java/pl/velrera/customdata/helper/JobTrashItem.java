/*
 * Mutable holder for one entry with an id, a name and two flags; the three-argument constructor
 * always sets the gallery-link flag to false, while the four-argument one takes it from is_link.
 */
package pl.velrera.customdata.helper;

public class JobTrashItem {
	public String name;
	public int id;
	public boolean is_button;
	public boolean is_gallery_link;

	public JobTrashItem(int id, String name, boolean create_button, boolean is_link){
		this.id = id;
		this.name = name;
		this.is_button = create_button;
		this.is_gallery_link = is_link;
	}
	public JobTrashItem(int id, String name, boolean create_button){
		this.id = id;
		this.name = name;
		this.is_button = create_button;
		this.is_gallery_link = false;
	}
	
	public boolean isButton(){
		return is_button;
	}
	
	public boolean isGalleryLink(){
		return is_gallery_link;
	}
	
	public String getName(){
		return name;
	}

	public int getId(){
		return id;
	}

	public void setName(String n){
		name = n;
	}
	public void setId(int id){
		this.id = id;
	}
}
