/*
 * Callback interface with one method that reports a map of result lists and an exception.
 */
package com.quaratec.scout;

import java.util.List;
import java.util.Map;

public interface ScoutListener {
	
	public void onScoutResult(Map<String, List<Object>> results, Exception e);
	
}
