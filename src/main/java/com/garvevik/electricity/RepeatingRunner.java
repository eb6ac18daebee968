package com.garvevik.electricity;

/**
 * Holds a task that is meant to run again and again, such as a blinking label.
 */
class RepeatingRunner {
	final Runnable task;

	RepeatingRunner(Runnable task) {
		this.task = task;
	}
}
