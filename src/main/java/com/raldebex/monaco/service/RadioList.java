/*
 * Builds the fixed set of radio stations the app offers, each a Radio holding a display name, a
 * stream URL and a logo drawable loaded from resources. init replaces the static listRadio with a
 * new list of nine entries in a fixed order, so it must run before listRadio is read, and each
 * further call rebuilds the list and reloads every logo.
 */
package com.raldebex.monaco.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raldebex.monaco.R;
import com.raldebex.monaco.models.Radio;

import java.util.ArrayList;
import java.util.List;

public class RadioList {
    public static Context context;
    public static List<Radio> listRadio;

    /**
     * The parameter shadows the static context field, which init leaves unchanged.
     */
    public static void init(Context context) {
        listRadio = new ArrayList<Radio>();

        // An exception from getDrawable stops init and leaves listRadio with only the stations
        // added before it.
        Drawable logoRMC = context.getResources().getDrawable(R.drawable.logo_rmc);
        Radio radioRMC = new Radio("RMC", "http://vipicecast.yacast.net/rmc", logoRMC);
        listRadio.add(radioRMC);

        Drawable logoFoot = context.getResources().getDrawable(R.drawable.logo_rtl_lequipe);
        Radio radioFoot = new Radio("RTL L'EQUIPE", "http://streaming.radio.rtl.fr/lequipe-1-44-128", logoFoot);
        listRadio.add(radioFoot);

        Drawable logoEurope1 = context.getResources().getDrawable(R.drawable.logo_europe_1);
        Radio radioEurope1 = new Radio("Europe 1", "http://vipicecast.yacast.net/europe1", logoEurope1);
        listRadio.add(radioEurope1);

        Drawable logoRTL = context.getResources().getDrawable(R.drawable.logo_rtl);
        Radio radioRTL = new Radio("RTL", "http://streaming.radio.rtl.fr/rtl-1-44-96", logoRTL);
        listRadio.add(radioRTL);

        Drawable logoStar = context.getResources().getDrawable(R.drawable.radiostar);
        Radio radioStar = new Radio("Radio Star", "http://mp3.live.tv-radio.com/radiostar/all/radiostar.mp3", logoStar);
        listRadio.add(radioStar);

        Drawable logoFun = context.getResources().getDrawable(R.drawable.logo_funradio);
        Radio radioFun = new Radio("Fun Radio", "http://vipicecast.yacast.net:80/funradio", logoFun);
        listRadio.add(radioFun);

        Drawable logoVirgin = context.getResources().getDrawable(R.drawable.logo_vigin_white);
        Radio radioVirgin = new Radio("Virgin Radio", "http://vipicecast.yacast.net:80/virginradio", logoVirgin);
        listRadio.add(radioVirgin);

        Drawable logoNRJ = context.getResources().getDrawable(R.drawable.logo_nrj);
        Radio radioNRJ = new Radio("NRJ", "http://mp3.live.tv-radio.com/nrj/all/nrj_113225.mp3", logoNRJ);
        listRadio.add(radioNRJ);

        Drawable logoSky = context.getResources().getDrawable(R.drawable.logo_skyrock);
        Radio radioSky = new Radio("Skyrock", "http://vipicecast.yacast.net:80/skyrock", logoSky);
        // List positions follow the order of the add calls, so this last station is at index 8.
        listRadio.add(radioSky);
    }
}
