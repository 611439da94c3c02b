// Stand-in for Google's AdMob mediation adapter: only its class is named, as the key of the
// network extras of an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
