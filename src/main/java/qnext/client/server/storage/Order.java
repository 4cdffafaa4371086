/*
 * Wraps an ordered array of names; two instances are equal only when both arrays exist and match
 * element by element in order.
 */
package qnext.client.server.storage;

public class Order 
{
	public Order(String[] list)
	{
		this.list = list;
	}
	
	public boolean isValid()
	{
		return this.list != null;
	}
	
	@Override
	public synchronized boolean equals(Object object)
	{
		if(object instanceof Order)
		{
			Order order = (Order)object;
			
			// A null array on either side makes them unequal, and a null element in this array
			// throws NullPointerException.
			if(isValid() && order.isValid() && (list.length == order.list.length))
			{
				for(int i = 0; i < list.length; i++)
				{
					if(!list[i].equals(order.list[i]))
						return false;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized String[] getList()
	{
		return list;
	}
	
	public synchronized void setList(String[] list)
	{
		// Copies the given array, which must not be null.
		this.list = new String[list.length];
		
		System.arraycopy(list, 0, this.list, 0, list.length);
	}
	
	//--------------------------------------------------
    //
    // Structures
    //
    //--------------------------------------------------
	
	private String list[] = new String[0];
}
