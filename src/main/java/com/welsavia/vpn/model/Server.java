package com.welsavia.vpn.model;

import java.io.Serializable;

/**
 * A VPN server as the list API describes it. configData is the Base64 OpenVPN config.
 */
public class Server implements Serializable {
    private String countryName;
    private String countryCode;
    private String configData;

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getConfigData() {
        return configData;
    }
}
