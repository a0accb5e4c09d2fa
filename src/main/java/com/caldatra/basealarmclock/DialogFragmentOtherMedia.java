/*
 * Declares no members, so it behaves exactly as a plain DialogFragment.
 */
package com.caldatra.basealarmclock;

import android.app.DialogFragment;

public class DialogFragmentOtherMedia extends DialogFragment {}
