package org.belvafen.bus.core;

import java.util.Map;

/**
 * A service of the Belvafen bus, contributed through the extension point
 * <code>org.belvafen.bus.core.services</code>.
 */
public interface IService {

	/**
	 * Run the service.
	 * @param parameters the input parameters, keyed by parameter name
	 * @return the result of the service, or null
	 */
	Object serviceRun(Map<String, Object> parameters);
}
