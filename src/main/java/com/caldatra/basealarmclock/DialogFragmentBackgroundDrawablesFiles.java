/*
 * Declares no members, so it keeps DialogFragment's default behaviour unchanged.
 */
package com.caldatra.basealarmclock;

import android.app.DialogFragment;

public class DialogFragmentBackgroundDrawablesFiles extends DialogFragment {}
