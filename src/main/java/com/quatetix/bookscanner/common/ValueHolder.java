package com.quatetix.bookscanner.common;

/**
 * Interface for a class holding a value. 
 */
public interface ValueHolder<T> {
	/**
	 * @return the stored value
	 */
	public T getValue();
	/**
	 * @param value the value to be set
	 */
	public void setValue(T value);
	/**
	 * 
	 * @return <code>true</code> if a value has been previously stored in this class.
	 *  <br><code>false</code> if value has not been previously stored in this class.
	 */
	public boolean hasValue();
	/**
	 * Get the default value
	 * @return the default value.
	 */
	public T getDefaultValue();
}
