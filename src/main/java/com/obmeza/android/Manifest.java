package com.obmeza.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * The permission name is the application package name followed by C2D_MESSAGE, so it changes
	 * if the package is renamed.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE="com.obmeza.android.C2D_MESSAGE";
	}
}
