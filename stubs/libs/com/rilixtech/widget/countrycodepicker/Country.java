// Stand-in for CountryCodePicker's country (library not served by any registry here).
package com.rilixtech.widget.countrycodepicker;

public class Country {

    final int phoneCode;

    Country(int phoneCode) {
        this.phoneCode = phoneCode;
    }
}
