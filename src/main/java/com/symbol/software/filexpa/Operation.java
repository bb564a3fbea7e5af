/*
 * Lists the file actions with their display labels; toString returns the label, and the two
 * lookups map a label or an ordinal position back to a constant, returning null when nothing
 * matches.
 */
package com.symbol.software.filexpa;

public enum Operation{
	info("Information"),
		move("Move"),
		copy("Copy"),
		delete("Delete"),
		rename("Rename"),
		openas("Open as.."),
		share("Share");

	private String mTextValue;

	Operation(String textValue)
	{
		mTextValue = textValue;
	}
	
	@Override
	public String toString(){
	  return mTextValue;
	}
	
	public static Operation getOperationFromString(String s)
	{
		Operation retVal = null;
		Operation[] ops = Operation.values();
		for(Operation o : ops)
		{
			if(o.toString().equals(s))
			{
				retVal = o;
				break;
			}
		}
		return retVal;
	}
	
	public static Operation getOperationFromIndex(int index)
	{
		Operation retVal = null;
		Operation[] ops = Operation.values();
		if(index >= 0 && index < ops.length)
		{
			retVal = ops[index];
		}
		return retVal;
	}

}
