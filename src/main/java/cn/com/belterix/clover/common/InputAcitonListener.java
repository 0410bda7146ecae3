/*
 * A single callback through which the input bar reports every InputAction, with optional extra
 * values.
 */
package cn.com.belterix.clover.common;

/**
 * Receives the input bar's events; args carry extra values of an action (a Boolean for
 * ACTION_RECORD_MOVE, nothing for the others).
 */
public interface InputAcitonListener {

	void onInputListener(InputAction action, Object... args);
}
