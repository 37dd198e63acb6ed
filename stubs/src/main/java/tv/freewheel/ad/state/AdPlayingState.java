// Stand-in for the ad server's client SDK (not served by any registry): the state of an ad that plays.
package tv.freewheel.ad.state;

public class AdPlayingState {
}
