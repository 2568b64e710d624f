/*
 * Names a partner that is either a person or a company, records which one in type, and keeps a
 * description alongside. addValue fills it from parsed Company or Person holders, and the static
 * helpers convert lists to and from "partner;type;description" text. getObject looks the partner
 * up in the matching table.
 */
package com.meldavo.database;

import android.content.Context;

import java.util.Vector;

public class Partner extends CommonHolder
{	
	private String partner="";
	private String description="";
	/**
	 * Defaults to 0, which is TYPE_PERSON, until addValue or setType sets it.
	 */
	private int type;
	public static final int TYPE_PERSON=0;
	public static final int TYPE_COMPANY=1;
	
	@Override
	public void addValue(String tag, Object resultString,Context ctx) {
		
		
		// Whichever of the company and person tags arrives last wins, since each sets both partner
		// and type.
		if(tag.equals("company"))
		{
			this.partner=((Company) resultString).getTemp();
			type=TYPE_COMPANY;
		}
		else if(tag.equals("person"))
		{
			
			this.partner=((Person) resultString).getTemp();
			type=TYPE_PERSON;
		}
		else if(tag.equals("description"))
		{
			this.description=(String) resultString;
		}
	}
	public String getPartner() {
		return partner;
	}
	public void setPartner(String partner) {
		this.partner = partner;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public static Vector<String> convertToStringVector(Vector<Partner>partnerInputVector)
	{
		Vector<String> partnerVector = new Vector<String>();
		for(Partner partner: partnerInputVector)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(partner.getPartner());
			sb.append(";");
			sb.append(partner.getType());
			sb.append(";");
			sb.append(partner.getDescription());
			partnerVector.add(sb.toString());
		}
		return partnerVector;
	}
	/**
	 * Each entry needs at least a partner and a numeric type; a missing or non-numeric type
	 * throws, and nothing here catches it. For example, "c1;1;Gold" gives partner c1, type
	 * TYPE_COMPANY and description Gold, while "p1;0" keeps the empty description.
	 */
	public static Vector<Partner> getPartnerVector(String input)
	{
		Vector<Partner> presenterVector;
		if(input != null && !input.equals(""))
		{
			String[]partnerInputArray = input.split(",");
			presenterVector = new Vector<Partner>();
			for(String pres: partnerInputArray)
			{
				String[] partnerValueArray = pres.split(";");
				Partner presenter = new Partner();
				presenter.setPartner(partnerValueArray[0]);
				presenter.setType(Integer.parseInt(partnerValueArray[1]));
				if(partnerValueArray.length > 2)
				{
					presenter.setDescription(partnerValueArray[2]);
				}
				presenterVector.add(presenter);
			}
		}
		else
		{
			presenterVector = new Vector<Partner>();
		}
		return presenterVector;
		
	}
	/**
	 * Looks up the Company or Person whose uuid is stored in partner and returns it, or returns
	 * null for any other type value.
	 */
	public CommonHolder getObject(Context mContext)
	{
		
		CommonHolder result=null;
		switch(type)
		{
		case TYPE_COMPANY:
			result=Company.getCompanyForUuid(mContext, partner);
			break;
		case TYPE_PERSON:
			result=Person.getPersonForUuid(mContext, partner);
			break;
		}
		return result;
	}
	
}
