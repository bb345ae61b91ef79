/*
 * Lombok generates create(state, returnTo, phase), getters, equals, hashCode and toString for this
 * triple.
 */
package jp.solvinor.wifireconnect.model;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data(staticConstructor="create")
public final class StateData {
    @NotNull
    public final State state;
    @Nullable
    public final State returnTo;
    @Nullable
    public final State.Phase phase;
}
