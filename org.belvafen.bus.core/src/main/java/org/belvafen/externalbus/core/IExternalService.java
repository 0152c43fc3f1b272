package org.belvafen.externalbus.core;

import java.util.Map;

/**
 * A service offered to the external bus, called directly with its parameters.
 */
public interface IExternalService {

	Object externalServiceRun(Map<String, Object> parameters);
}
