package com.aldenor.orpheodroidmodel.tourml.extended;

/**
 * A content server the app may download from (built in code from the configs).
 */
public class Server {

    private String name;
    private String uri;
    private String ip;

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
