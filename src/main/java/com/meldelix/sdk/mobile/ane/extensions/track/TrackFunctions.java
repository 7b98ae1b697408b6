/*
 * Registers the tracking functions exposed to AIR by adding one name-to-handler entry per function
 * into a map the caller supplies. Every name carries the track_ prefix, and each call creates
 * fresh handler instances.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class TrackFunctions {

    /**
     * Map.put replaces any handler already stored under the same name, so calling this after other
     * registrations overrides any matching keys. The key strings must match exactly the names the
     * AIR side invokes.
     */
    public static void addFunctions(Map<String, FREFunction> functionMap) {
        // track_initialize is bound to a NullFREFunction rather than a dedicated tracking handler.
        functionMap.put( "track_initialize", new NullFREFunction());
        functionMap.put( "track_setup", new Setup());
        functionMap.put( "track_visit", new Visit());
        functionMap.put( "track_count", new Count());
        functionMap.put( "track_install", new Install());
        functionMap.put( "track_perf", new Perf());
        
        functionMap.put( "track_languageForLocaleIdentifier", new LanguageForLocaleIndentifier());
        functionMap.put( "track_associateKey", new AssociateKey());
        functionMap.put( "track_milestoneWithOptionalArgs", new MilestoneWithOptionalArgs());
        functionMap.put( "track_messageWithSendKey", new MessageWithSendKey());
        functionMap.put( "track_messageToZIDList", new MessageToZIDList());
        functionMap.put( "track_messageClickWithOptionalArgs", new MessageClickWithOptionalArgs());
        functionMap.put( "track_paymentWithAmount", new PaymentWithAmount());
        functionMap.put( "track_economyWithAmount", new EconomyWithAmount());
        functionMap.put( "track_numFriends", new NumFriends());
        functionMap.put( "track_demographicAge", new DemographicAge());
        functionMap.put( "track_goodsPurchaseWithName", new GoodsPurchaseWithName());
        functionMap.put( "track_rebuildSendKey", new RebuildSendKey());
        functionMap.put( "track_buildSendKeyForChannel", new BuildSendKeyForChannel());
        functionMap.put( "track_goodsUseWithName", new GoodsUseWithName());
    }

}
