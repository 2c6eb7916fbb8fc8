/*
 * Mutable holder for one request code with its params and one result code with its params, passed
 * between a requesting fragment and the one it opens. Both setters replace a null params map with
 * an empty one. resultCode stays 0 and resultParams stays null until setResult runs.
 */
package com.alvafen.base;

import java.util.HashMap;

public class RequestResponse {
    private int code;
    private int resultCode;
    private HashMap<String, Object> requestParams;
    private HashMap<String, Object> resultParams;

    public int getCode(){
        return code;
    }

    /**
     * Also resets the request params to an empty map, since it passes null to setRequest.
     */
    public void setCode(int code){
        setRequest(code, null);
    }

    public void setRequest(int code, HashMap<String, Object> requestParams){
        this.code = code;
        this.requestParams = requestParams;
        if(this.requestParams == null)
            this.requestParams = new HashMap<String, Object>();
    }

    public int getResultCode(){
        return resultCode;
    }

    public void setResult(int resultCode, HashMap<String, Object> resultParams){
        this.resultCode = resultCode;
        this.resultParams = resultParams;
        if(this.resultParams == null)
            this.resultParams = new HashMap<String, Object>();
    }

    public HashMap<String, Object> getRequestParams() {
        return requestParams;
    }

    public HashMap<String, Object> getResultParams(){
        return resultParams;
    }
}
