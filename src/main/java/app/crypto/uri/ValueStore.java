/*
 * Base class that gives subclasses a package-visible map of named values.
 */
package app.crypto.uri;

import java.util.HashMap;
import java.util.Map;

public abstract class ValueStore
{
	public ValueStore()
	{
		values = null;
		values = new HashMap();
	}

	Map values;
}
