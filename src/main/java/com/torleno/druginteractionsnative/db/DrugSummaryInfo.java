/*
 * Serializable row describing one drug in the summary list. It carries ids, brand and generic
 * names, selection and delete-lock flags, and IV-related fields. Instances sort by name alone, and
 * getDisplayName combines the two names for display.
 */
package com.torleno.druginteractionsnative.db;

import java.io.Serializable;

public class DrugSummaryInfo implements Serializable, Comparable<DrugSummaryInfo>
{
	long id;	
	String name;
	String genericName;
	boolean selected;
	boolean deleteLocked;
	long ivId;
	int agentId; 
	boolean isDrugToBeGrayOut;
	String ivDrugName;
	String valueId;
	
	public String getIvDrugName() {
		return ivDrugName;
	}

	public void setIvDrugName(String ivDrugName) 
	{		
		this.ivDrugName = ivDrugName;
	}

	public int getAgentId() {
		return agentId;
	}

	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}

	public String getValueId() {
		return valueId;
	}

	public void setValueId(String valueId) {
		this.valueId = valueId;
	}

	public long getIvId() {
		return ivId;
	}

	public void setIvId(long ivId) {
		this.ivId = ivId;
	}

	public boolean isDrugToBeGrayOut() {
		return isDrugToBeGrayOut;
	}

	public void setDrugToBeGrayOut(boolean isDrugToBeGrayOut) {
		this.isDrugToBeGrayOut = isDrugToBeGrayOut;
	}

	public DrugSummaryInfo()
	{
		// New entries start with deleteLocked true. They stay locked until setDeleteLocked(false)
		// is called.
		deleteLocked = true;
	}	
	
	public void setId(long pId)
	{
		this.id = pId;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setName(String pName)
	{
		this.name = pName;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setGenericName(String pGenericName)
	{
		this.genericName = pGenericName;
	}
	
	public String getGenericName()
	{
		return genericName;
	}
	
	public void setSelected(boolean pSelected)
	{
		this.selected = pSelected;
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	public void setDeleteLocked(boolean locked)
	{
		this.deleteLocked = locked;
	}
	
	public boolean isDeleteLocked()
	{
		return deleteLocked;
	}

	@Override
	public int compareTo(DrugSummaryInfo another) {
		// Ordering uses only name, case-sensitive, through String.compareTo. This is ordering
		// only, since equals is not overridden. A null name on either side throws
		// NullPointerException.
		return this.name.compareTo(another.getName());
	}
	
	/**
	 * Appends the generic name in parentheses when it is non-empty. For example, "Advil" with
	 * "ibuprofen" gives "Advil (ibuprofen)". An empty generic name gives the name alone, and a
	 * null generic name throws NullPointerException at the length check.
	 */
	public String getDisplayName()
	{
		String displayName = "";
		
		String genName = this.getGenericName();
		
		if (genName.length() > 0)
			displayName = this.getName() + " (" + this.getGenericName() + ")";
		else
			displayName = this.getName();
		
		return displayName;
	}
}
