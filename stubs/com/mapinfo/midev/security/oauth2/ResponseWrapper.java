/*
 * Stand-in for ResponseWrapper of the maker's OAuth2 library, which cannot be had.
 * Holds back the status (from setStatus and sendError alike), the headers and the
 * body written through it, so that nothing reaches the client until commitStatus()
 * passes them on to the wrapped response.
 */
package com.mapinfo.midev.security.oauth2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ResponseWrapper extends HttpServletResponseWrapper {

    private int status = SC_OK;
    private boolean error;
    private String errorMessage;
    private final List<String[]> headers = new ArrayList<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setStatus(int sc) {
        status = sc;
    }

    @Override
    public void sendError(int sc) {
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) {
        status = sc;
        error = true;
        errorMessage = msg;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                body.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
    }

    public void commitStatus() throws IOException {
        HttpServletResponse response = (HttpServletResponse) getResponse();
        if (error) {
            response.sendError(status, errorMessage);
            return;
        }
        response.setStatus(status);
        for (String[] header : headers) {
            response.addHeader(header[0], header[1]);
        }
        body.writeTo(response.getOutputStream());
    }
}
