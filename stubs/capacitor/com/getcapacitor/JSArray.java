// Stand-in for Capacitor's JSArray (Capacitor's Android runtime is not served to Maven): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
