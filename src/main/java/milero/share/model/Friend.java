/*
 * Holds one user entry: a key fixed at construction, a name, a nickname, an avatar and a usage
 * count. Sorting puts higher counts first and breaks ties by name. Equality and hashing use all
 * five fields, so a change to the count changes both.
 */
package milero.share.model;

import java.io.Serializable;

public class Friend implements Serializable, Cloneable, Comparable{
	private String name;
	private String nickname;
	private String avatar;
	/**
	 * Starts at zero, and this class only raises it through incrementCount.
	 */
	private int count=0;
	private String key;
	@Override
	public int compareTo(Object another) {
		return compareByCount((Friend)another);
	}
	
	public Friend(String key) {
		this.key = key;
	}

	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setNickname(String string) {
		this.nickname = string;
	}
	
	public String getAvatar(){
		return this.avatar;
	}
	
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}
	
	public void incrementCount(){
		count++;
	}
	
	/**
	 * Example: this count 5 against other count 2 returns -1, so this sorts first. Equal counts
	 * fall back to name.compareTo, so this friend's name must be set when counts tie.
	 */
	public int compareByCount(Friend other){
		return count < other.count ? 1:(count==other.count ? this.name.compareTo(other.name): -1);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
		result = prime * result + ((avatar == null) ? 0 : avatar.hashCode());
		result = prime * result + count;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Friend other = (Friend) obj;
		if (nickname == null) {
			if (other.nickname != null)
				return false;
		} else if (!nickname.equals(other.nickname))
			return false;
		
		if (avatar == null) {
			if (other.avatar != null)
				return false;
		} else if (!avatar.equals(other.avatar))
			return false;
		
		if (count != other.count)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
