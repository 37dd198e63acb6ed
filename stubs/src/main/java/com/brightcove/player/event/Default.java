// Stand-in for the player SDK (not served by any registry): marks a listener's processEvent as a default action.
package com.brightcove.player.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A listener whose {@code processEvent} carries this annotation runs after all ordinary
 * listeners of its event, and not at all once one of them called {@link Event#preventDefault()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Default {
}
