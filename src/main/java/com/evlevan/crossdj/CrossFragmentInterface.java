/*
 * Lets CollectionActivity pass D-pad steps, +1 for down and -1 for up, to the shown fragment.
 */
package com.evlevan.crossdj;

/**
 * A fragment shown by CollectionActivity that takes a gamepad's up and down.
 */
public interface CrossFragmentInterface {
    void performNavigation(int gamepadInput);
}
