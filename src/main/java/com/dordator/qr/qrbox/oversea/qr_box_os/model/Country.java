package com.dordator.qr.qrbox.oversea.qr_box_os.model;

/**
 * A country open for sign-up, as GetOverseaJoinCountry lists them. Ids are the country calling
 * codes (66 Thailand, 886 Taiwan).
 */
public class Country {
    private int CountryID;
    private String NAME_EN;
    private String NAME_LOCAL;

    public Country(int countryID, String name) {
        this.CountryID = countryID;
        this.NAME_EN = name;
    }

    public int getCountryID() {
        return CountryID;
    }

    public boolean isThailand() {
        return CountryID == 66;
    }

    public boolean isTaiwan() {
        return CountryID == 886;
    }

    /**
     * Shown by the country spinner.
     */
    @Override
    public String toString() {
        return NAME_EN;
    }
}
