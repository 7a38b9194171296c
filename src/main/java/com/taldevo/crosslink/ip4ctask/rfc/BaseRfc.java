/*
 * Runs one SAP function call over JCo. connect opens a client, loads the named function and marks
 * the instance connected. execute then fills imports through the subclass's setImportParameter,
 * runs the function, reads results through getExportParameter and disconnects in every case, so
 * connect must run again before any further call.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

/**
 * SAP接口基础类
 */
public abstract class BaseRfc {

    private JCO.Client jcoClient;
    private JCO.Repository jcoRepository;
    private JCO.Function jcoFunction;
    /**
     * True only between a successful connect and the next disconnect, and execute refuses to run
     * while it is false.
     */
    private boolean isConnect;
    private String funcName;


    public BaseRfc(String funcName) {
        this.funcName = funcName;
        this.isConnect = false;
    }

    protected void connect(String client, String user, String passwd,
                           String lang, String ashost, String sysnr) throws Exception {
        jcoClient = JCO.createClient(client, user, passwd, lang, ashost, sysnr);
        jcoClient.connect();

        jcoRepository = new JCO.Repository("myRepository", jcoClient);

        jcoFunction = jcoRepository.getFunctionTemplate(funcName).getFunction();
        // When no function comes back, the connection already opened is closed before throwing, so
        // isConnect stays false.
        if (jcoFunction == null) {
            jcoClient.disconnect();
            throw new Exception(String.format("功能[%s]不存在", funcName));
        } else {
            isConnect = true;
        }
    }

    protected void disconnect() {
        if (isConnect) {
            jcoClient.disconnect();
            isConnect = false;
        }
    }

    public Object execute(Object object) throws Exception {
        if (!isConnect) {
            throw new Exception("not connected");
        }

        try {
            setImportParameter(object);
            jcoClient.execute(jcoFunction);
            return getExportParameter();
        } finally {
            disconnect();
        }
    }

    public JCO.Function getFunction() {
        return jcoFunction;
    }

    /**
     * 获取调用接口的参数对象
     * @param object
     * @throws Exception
     */
    public abstract void setImportParameter(Object object) throws Exception;

    /**
     * 获取调用接口的返回对象
     * @return
     * @throws Exception
     */
    public abstract Object getExportParameter() throws Exception;


}
