package com.dorneren.zmxy;

/**
 * Lets a presenter show a short message without depending on a concrete Activity.
 */
public interface ZmxyView {
    /**
     * 消息提示
     */
	void toastMessage(String msg);
	
}
