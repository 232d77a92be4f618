/*
 * Spring request handler that dispatches each request to the Proxy method for its HTTP method and
 * answers every other method with 501.
 */
package com.pb.stratus.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

public class ProxyServletHandler implements HttpRequestHandler {

    private Proxy proxy;

    public ProxyServletHandler(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // The comparison is case-sensitive and exact, so HEAD, OPTIONS, PATCH or a lowercase "get"
        // all get 501.
        if (req.getMethod().equals("GET")){
            proxy.doGet(req, resp);
        } else if(req.getMethod().equals("POST")) {
            proxy.doPost(req, resp);
        } else if(req.getMethod().equals("PUT")) {
            proxy.doPut(req, resp);
        } else if(req.getMethod().equals("DELETE")) {
            proxy.doDelete(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }
}
