/*
 * Single callback that AdPrompt runs after an ad, a rate dialog or neither.
 */
package dorbera.library.ads;

public interface Action {
    void doAction();
}
