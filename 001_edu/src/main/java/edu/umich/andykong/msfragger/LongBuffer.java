package edu.umich.andykong.msfragger;

import java.nio.file.Path;

/**
 * Supplies the folder of a run's fragtmp files.
 */
@FunctionalInterface
interface LongBuffer {
	Path getDir();
}
