/*
 * Reports either an action's failure, as an error object, or its completion.
 */
package com.pelleren.interfaces;

import com.pelleren.utils.PellerenError;

public interface PellerenListener {
	
	public void onPellerenError(PellerenError error);
	
	public void onPellerenActionCompleted();

}
