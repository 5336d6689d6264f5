/*
 * Checked exception that can be built with or without a message.
 */
package unnamed;

public class ConfigException extends Exception{
	public ConfigException(){

	}

	public ConfigException(String ln){
		super(ln);
	}
}
