/*
 * Base for XML-RPC calls returning one record: the reply map is copied into the seed object
 * parseResult supplies, and any exception, including a mapping failure, reaches the caller.
 */
package com.callevex.component.subtitle;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

abstract class XmlRpcRequest<T> {
    abstract String getMethodName();

    abstract Object[] getParams();

    abstract T parseResult();

    public T execute(XmlRpcClient client, ResponseMapper mapper) throws XmlRpcException {
        Object response = client.execute(getMethodName(), getParams());
        return mapper.mapInto(parseResult(), (Map) response);
    }

}
