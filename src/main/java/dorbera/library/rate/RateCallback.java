/*
 * Reports how the rate dialog ended: a rating of four or more, or anything else.
 */
package dorbera.library.rate;

public interface RateCallback {
    void onRated();

    void onLater();
}
