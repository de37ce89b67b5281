/*
 * Stand-in for the social gaming service's callback: told how init ended.
 */
package com.quabelia.psgn;

import java.util.HashMap;

public interface PSGNHandler {

	void onFail(HashMap<String, Object> userInfo);

	void onComplete(HashMap<String, Object> userInfo);
}
