package com.dorneren.zmxy;

/**
 * Declares the one action a presenter exposes: starting a credit authorization request.
 */
public interface ZmxyPresenter {
    /**
     * 发起信用授权请求
     */   	
    void doCreditRequest();

}
