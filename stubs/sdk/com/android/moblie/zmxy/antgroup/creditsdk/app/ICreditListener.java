// Stand-in for the Zhima (Sesame) credit SDK's ICreditListener (com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener).
package com.android.moblie.zmxy.antgroup.creditsdk.app;

import android.os.Bundle;

public interface ICreditListener {

	/** result holds "params" and "sign". */
	void onComplete(Bundle result);

	void onError(Bundle result);

	void onCancel();
}
