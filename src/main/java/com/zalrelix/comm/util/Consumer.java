package com.zalrelix.comm.util;

/**
 * Callback that receives one item per call.
 */
public interface Consumer<E> { 

	/**
	 * @param param the item to handle
	 * */
    public void accept(E param) ; 
}
