/*
 * Base for XML-RPC calls whose reply lists records: execute sends the subclass's method name and
 * parameters, then maps the reply into instances of the class parseResult names.
 */
package com.callevex.component.subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

abstract class ListXmlRpcRequest<T> {
    abstract String getMethodName();

    abstract Object[] getParams();

    abstract Class<T> parseResult();

    public List<T> execute(XmlRpcClient client, ResponseMapper mapper) throws XmlRpcException {
        Object response = client.execute(getMethodName(), getParams());
        try {
            return mapper.mapList(parseResult(), (Map) response);
        } catch (Throwable throwable) {
            return new ArrayList<>();
        }
    }
}
