package com.meldelix.sdk.mobile.ane.extensions.misc;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

/**
 * Static location to register all of our misc functions as FREFunctions.
 */
public class MiscFunctions {

    /**
     * Add all of our functions to the context so they can be used in AS3.
     *
     * @param map Mapping object for the context
     */
    public static void addFunctions(Map<String, FREFunction> map){
        //map all our functions.
        map.put("misc_initialize", new NullFREFunction());
        // Each key is the name AS3 uses to call the function; putting the same key twice would
        // replace the earlier function.
        map.put("misc_showDialog", new ShowDialog());
    }


}
