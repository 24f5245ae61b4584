package com.raldebex.monaco.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raldebex.monaco.R;
import com.raldebex.monaco.models.Radio;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed catalog of radio stations, each with a display name, stream URL and logo.
 */
public class RadioList {
    public static Context context;
    public static List<Radio> listRadio;

    /**
     * The parameter shadows the static context field, so this method never sets RadioList.context.
     */
    public static void init(Context context) {
        // A new list on each call means repeated init never duplicates stations; list order is the
        // order added below.
        listRadio = new ArrayList<Radio>();

        // Every logo is loaded from resources here, before any station is chosen.
        Drawable radioSoundRMC = context.getResources().getDrawable(R.drawable.logo_rmc);
        Radio RMC = new Radio("RMC", "http://vipicecast.yacast.net/rmc", radioSoundRMC);
        listRadio.add(RMC);

        Drawable radioSoundFoot = context.getResources().getDrawable(R.drawable.logo_rtl_lequipe);
        Radio radioFoot = new Radio("RTL L'EQUIPE", "http://streaming.radio.rtl.fr/lequipe-1-44-128", radioSoundFoot);
        listRadio.add(radioFoot);

        Drawable radioSoundEurope1 = context.getResources().getDrawable(R.drawable.logo_europe_1);
        Radio radioEurope1 = new Radio("Europe 1", "http://vipicecast.yacast.net/europe1", radioSoundEurope1);
        listRadio.add(radioEurope1);

        Drawable radioRTL = context.getResources().getDrawable(R.drawable.logo_rtl);
        Radio radioListRTL = new Radio("RTL", "http://streaming.radio.rtl.fr/rtl-1-44-96", radioRTL);
        listRadio.add(radioListRTL);

        Drawable radioStar = context.getResources().getDrawable(R.drawable.radiostar);
        Radio radio_Star = new Radio("Radio Star", "http://mp3.live.tv-radio.com/radiostar/all/radiostar.mp3", radioStar);
        listRadio.add(radio_Star);

        Drawable radioFun = context.getResources().getDrawable(R.drawable.logo_funradio);
        Radio radioListFunRadio = new Radio("Fun Radio", "http://vipicecast.yacast.net:80/funradio", radioFun);
        listRadio.add(radioListFunRadio);

        Drawable radioVirgin = context.getResources().getDrawable(R.drawable.logo_vigin_white);
        Radio radioListVirgin = new Radio("Virgin Radio", "http://vipicecast.yacast.net:80/virginradio", radioVirgin);
        listRadio.add(radioListVirgin);

        Drawable radioNRJ = context.getResources().getDrawable(R.drawable.logo_nrj);
        Radio radio_NRJ = new Radio("NRJ", "http://mp3.live.tv-radio.com/nrj/all/nrj_113225.mp3", radioNRJ);
        listRadio.add(radio_NRJ);

        Drawable radioSky = context.getResources().getDrawable(R.drawable.logo_skyrock);
        Radio radioListSky = new Radio("Skyrock", "http://vipicecast.yacast.net:80/skyrock", radioSky);
        listRadio.add(radioListSky);
    }
}
