package com.norvabex.interfaces;

import com.garmedor.interfaces.IDeltaDoc;

/** A part showing a model (a comparison document). */
public interface IMvcView {

	IDeltaDoc model();
}
