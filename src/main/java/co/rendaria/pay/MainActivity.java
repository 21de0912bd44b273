/*
 * Builds the main screen in code and keeps it in step with the stored settings and the payment
 * log. onCreate builds the view tree once and keeps references to the views it later rewrites.
 * onResume calls Centinela.iniciarSiCorresponde and Enlace.despertar, forces a full repaint, and
 * starts a 3-second loop that onPause stops. Each tick repaints the voice button, the status lines
 * and the version notice. It rebuilds the payment list only when Registro.version differs from the
 * last value painted.
 */
package co.rendaria.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private TextView permiso, bateria, boton, bajoBoton;
    private TextView hoyCant, hoyTotal, escucha, avisoVersion, vigencia;
    private LinearLayout lista;

    /**
     * Last Registro version drawn into the list; -1 means no list has been drawn yet, so any real
     * version counts as a change.
     */
    private long versionVista = -1;
    /**
     * Bound to the main looper so vigilar runs on the UI thread, where the views may be touched.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    private final Runnable vigilar = new Runnable() {
        @Override public void run() {
            refrescar(false);
            // Re-posting itself from inside run is what keeps the loop alive; the pending post is
            // cancelled only by removeCallbacks in onPause.
            reloj.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Voz is started before any repaint, because pintarBoton asks Voz.hayEspanol on every
        // tick.
        Voz.iniciar(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions it is not
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        Estilo.prepararVentana(this);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFF2F5F6);
        // The gear icon in the top bar opens PantallaAjustes.
        View barra = Estilo.barra(this, null, "Rendaria Pay", Estilo.iconoBarraDibujo(this, R.drawable.ic_ajustes, "Ajustes", new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, PantallaAjustes.class)); }
        }));
        raiz.addView(barra, Estilo.ancho());

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        c.setPadding(p, p, p, p);

        permiso = Estilo.aviso(this, "Falta el permiso de avisos: sin él la app no oye los pagos. Toca aquí para darlo.");
        permiso.setOnClickListener(new View.OnClickListener() {
            // Opens the system screen where the notification listener access is granted; without
            // it, non-speaker mode reports that it is not listening.
            @Override public void onClick(View v) { startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); }
        });
        c.addView(permiso, Estilo.ancho());

        bateria = Estilo.aviso(this, "El ahorro de batería puede atrasar los avisos de pago. Toca aquí y elige «Permitir».");
        bateria.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If starting the Ajustes-built intent throws, for example when no activity
                // handles it, the general battery-optimization list opens instead.
                try {
                    startActivity(Ajustes.pedirSinAhorroDeBateria(MainActivity.this));
                } catch (Exception e) {
                    startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                }
            }
        });
        c.addView(bateria, Estilo.ancho());

        boton = new TextView(this);
        boton.setGravity(Gravity.CENTER);
        boton.setPadding(dp(12), dp(12), dp(12), dp(12));
        // A fixed 220×220 dp square; caraBoton gives it an OVAL background, so it shows as a
        // circle.
        LinearLayout.LayoutParams lbBoton = new LinearLayout.LayoutParams(dp(220), dp(220));
        lbBoton.gravity = Gravity.CENTER_HORIZONTAL;
        lbBoton.setMargins(0, dp(14), 0, dp(10));
        boton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { alternarVoz(); }
        });
        c.addView(boton, lbBoton);

        bajoBoton = centrado(14, false);
        c.addView(bajoBoton, Estilo.ancho());

        escucha = centrado(16, true);
        escucha.setPadding(0, dp(14), 0, 0);
        c.addView(escucha, Estilo.ancho());

        vigencia = centrado(13, false);
        vigencia.setTextColor(0xFF778388);
        c.addView(vigencia, Estilo.ancho());

        // Caja del resumen de hoy
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.HORIZONTAL);
        caja.setGravity(Gravity.CENTER_VERTICAL);
        caja.setBackground(Estilo.forma(this, 0xFFFFFFFF, 14, 0, 0));
        caja.setElevation(dp(1));
        caja.setPadding(dp(16), dp(12), dp(16), dp(12));
        hoyCant = Estilo.texto(this, "", 14, 0xFF778388, false);
        // Width 0 with weight 1 makes the count take all spare width, which pushes the total to
        // the right edge.
        caja.addView(hoyCant, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hoyTotal = Estilo.texto(this, "", 20, 0xFF16284F, true);
        caja.addView(hoyTotal);
        LinearLayout.LayoutParams lbCaja = Estilo.ancho();
        lbCaja.setMargins(0, dp(18), 0, dp(10));
        c.addView(caja, lbCaja);

        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        c.addView(lista, Estilo.ancho());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(c);
        // Height 0 with weight 1 lets the scroll fill the space between the bar and the version
        // notice.
        raiz.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        avisoVersion = Estilo.aviso(this, "");
        avisoVersion.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { abrirDescarga(); }
        });
        LinearLayout.LayoutParams lbAviso = Estilo.ancho();
        lbAviso.setMargins(dp(12), dp(4), dp(12), dp(12));
        // The version notice sits outside the scroll, so it stays pinned at the bottom however
        // long the list is.
        raiz.addView(avisoVersion, lbAviso);

        setContentView(raiz);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only on first launch, so changes made in
        // settings take effect here.
        Centinela.iniciarSiCorresponde(this);
        Enlace.despertar(this);
        // Forced, so the list is rebuilt even when the log version has not changed while the
        // screen was hidden.
        refrescar(true);
        // Paired with removeCallbacks in onPause, so at most one loop is pending while the
        // activity is resumed.
        reloj.postDelayed(vigilar, 3000);
    }

    @Override
    protected void onPause() {
        // Stops the polling while the screen is not visible.
        reloj.removeCallbacks(vigilar);
        super.onPause();
    }

    /** Toca el botón para encender o apagar la voz. */
    private void alternarVoz() {
        // A non-null reason means voice cannot be turned on; the toast explains it and the stored
        // flag is left as it was.
        String porque = Ajustes.motivoSinVoz(this);
        if (porque != null) {
            Toast.makeText(this, Protocolo.explicar(porque), Toast.LENGTH_LONG).show();
            return;
        }
        // Flips the stored flag, then repaints right away instead of waiting up to 3 s for the
        // next tick.
        Ajustes.vozEncendida(this, !Ajustes.vozEncendida(this));
        pintarBoton();
    }

    private void refrescar(boolean forzar) {
        pintarBoton();
        pintarEstado();
        pintarVersion();
        // Los pagos se repintan solo cuando cambio la version del registro
        long v = Registro.version(this);
        // Non-forced ticks keep the current rows when the log is unchanged, so up to 30 rows are
        // not rebuilt every 3 seconds.
        if (!forzar && v == versionVista) return;
        versionVista = v;
        pintarPagos();
    }

    /** Pinta el boton grande con el estado de la voz y un mensaje claro. */
    private void pintarBoton() {
        // The branch order sets which face wins. For example, with voice on, outside its hours and
        // no Spanish voice, the button shows EN SILENCIO, not the missing-voice face.
        String porque = Ajustes.motivoSinVoz(this);
        if (porque != null) {
            caraBoton(0xFFFFF7E0, 0xFF8A6100, 0xFFF5B82E, R.drawable.ic_voz_apagada, "SIN VOZ", "toca para ver por qué");
            bajoBoton.setText(Protocolo.explicar(porque));
            bajoBoton.setTextColor(0xFF8A6100);
        } else if (Ajustes.vozEncendida(this) && !Ajustes.dentroDeHorario(this)) {
            // Encendida pero fuera de su horario
            caraBoton(0xFFFFF7E0, 0xFF8A6100, 0xFFF5B82E, R.drawable.ic_voz_apagada, "EN SILENCIO", "fuera del horario de voz");
            bajoBoton.setText(Horario.avisoFuera(Ajustes.vozDesde(this), Ajustes.vozHasta(this)));
            bajoBoton.setTextColor(0xFF8A6100);
        } else if (Ajustes.vozEncendida(this) && !Voz.hayEspanol()) {
            // El celular no tiene voz en espanol
            caraBoton(0xFFFFF7E0, 0xFF8A6100, 0xFFF5B82E, R.drawable.ic_voz_apagada,
                "SIN VOZ", "el celular no tiene voz en español");
            bajoBoton.setText(Protocolo.explicar("sin_voz_espanol"));
            bajoBoton.setTextColor(0xFF8A6100);
        } else if (Ajustes.vozEncendida(this)) {
            caraBoton(Estilo.marca(this), 0xFFFFFFFF, 0, R.drawable.ic_centinela, "ENCENDIDO", "toca para apagar la voz");
            bajoBoton.setText("La voz anuncia cada pago que llega.");
            bajoBoton.setTextColor(0xFF223033);
        } else {
            caraBoton(0xFFFFFFFF, 0xFFC62828, 0xFFC62828, R.drawable.ic_voz_apagada, "APAGADO", "toca para encender la voz");
            bajoBoton.setText("La voz está apagada. Los pagos se siguen guardando.");
            bajoBoton.setTextColor(0xFFC62828);
        }
    }

    /** Boton de dos lineas: estado en grande, detalle abajo. */
    private void caraBoton(int fondo, int color, int borde, int icono, String estado, String detalle) {
        GradientDrawable redondo = new GradientDrawable();
        redondo.setShape(GradientDrawable.OVAL);
        redondo.setColor(fondo);
        // A border colour of 0 means no ring; only the ENCENDIDO face passes 0.
        if (borde != 0) redondo.setStroke(dp(6), borde);
        boton.setBackground(redondo);
        boton.setElevation(dp(6));

        // Icono arriba, texto abajo, tintado con el color del estado
        Drawable dibujo = getDrawable(icono).mutate();
        dibujo.setTint(color);
        // setCompoundDrawables does not size the drawable, so the bounds are set here to a 64 dp
        // square.
        dibujo.setBounds(0, 0, dp(64), dp(64));
        boton.setCompoundDrawables(null, dibujo, null, null);
        boton.setCompoundDrawablePadding(dp(4));

        SpannableStringBuilder texto = new SpannableStringBuilder(estado);
        // Marks where the detail starts. For "APAGADO", bold covers characters 0–7 and the
        // half-size span runs from 7, the newline, to the end.
        int inicioDetalle = texto.length();
        texto.append("\n").append(detalle);
        texto.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
            0, inicioDetalle, 0);
        texto.setSpan(new RelativeSizeSpan(0.5f),
            inicioDetalle, texto.length(), 0);
        boton.setTextSize(27);
        boton.setTextColor(color);
        boton.setText(texto);
    }

    /** Un solo mensaje de estado: conectado o no conectado, mas los avisos de permiso y bateria. */
    private void pintarEstado() {
        // En modo bocina no se usa el permiso de notificaciones
        boolean bocina = Ajustes.soloBocina(this);
        // In speaker mode, "listening" means the service is activated and an FCM token is stored;
        // otherwise it means the notification-listener permission is granted.
        boolean escuchando = bocina
            ? (Ajustes.activado(this) && !Ajustes.tokenFcm(this).isEmpty())
            : Ajustes.tienePermisoDeAvisos(this);

        // En modo bocina se oculta el aviso del permiso
        permiso.setVisibility(escuchando || bocina ? View.GONE : View.VISIBLE);
        // El aviso del ahorro de bateria se calla cuando ya quedo permitido
        bateria.setVisibility(Ajustes.sinAhorroDeBateria(this) ? View.GONE : View.VISIBLE);

        if (bocina) {
            escucha.setText(escuchando
                ? "✔ Bocina conectada: habla los pagos del negocio"
                : "✖ Bocina sin conectar: falta activar el código o internet");
        } else {
            escucha.setText(escuchando
                ? "✔ Escuchando pagos por Nequi, QR y Bre-B"
                : "✖ No está escuchando: falta el permiso de avisos");
        }
        escucha.setTextColor(escuchando ? 0xFF1A7F4B : 0xFFC62828);

        // Vigencia: solo se muestra cuando el servicio esta activado, consultado y sin motivo para callar la voz
        long hasta = Ajustes.vigenteHasta(this);
        // All four conditions must hold; a zero last query or a zero expiry date hides the line.
        if (Ajustes.activado(this) && Ajustes.ultimaConsulta(this) > 0
                && hasta > 0 && Ajustes.motivoSinVoz(this) == null) {
            String fecha = new SimpleDateFormat("d 'de' MMM", new Locale("es", "CO"))
                .format(new Date(hasta));
            vigencia.setText("Servicio al día · vigente hasta el " + fecha);
            vigencia.setVisibility(View.VISIBLE);
        } else {
            vigencia.setVisibility(View.GONE);
        }
    }

    /** Muestra el aviso de version solo cuando hay algo que decirle al cajero. */
    private void pintarVersion() {
        String actual = Ajustes.versionInstalada(this);
        long vence = Ajustes.versionFechaLimite(this);
        long ahora = System.currentTimeMillis();

        // With no deadline (vence ≤ 0), the formatted date is an empty string.
        String fechaVence = vence > 0
            ? new SimpleDateFormat("d 'de' MMM", new Locale("es", "CO")).format(new Date(vence))
            : "";

        // Returns null when there is nothing to tell; the last argument only says whether a
        // download URL is stored.
        String mensaje = Protocolo.avisoVersion(
            actual,
            Ajustes.versionReciente(this),
            Ajustes.versionMinima(this),
            vence,
            ahora,
            fechaVence,
            !Ajustes.versionUrl(this).isEmpty());

        if (mensaje == null) {
            avisoVersion.setVisibility(View.GONE);
            return;
        }

        avisoVersion.setText(mensaje);
        // When the installed version is cut off, the notice is red; otherwise it is amber.
        boolean presion = Protocolo.versionCortada(actual, Ajustes.versionMinima(this), vence, ahora);
        avisoVersion.setTextColor(presion ? 0xFFC62828 : 0xFF8A6100);
        avisoVersion.setBackground(Estilo.forma(this,
            presion ? 0xFFFDEAEA : 0xFFFFF7E0,
            12, presion ? 0xFFC62828 : 0xFFF5B82E, 2));
        avisoVersion.setVisibility(View.VISIBLE);
    }

    /** Abre el enlace de descarga solo si es un enlace seguro. */
    private void abrirDescarga() {
        String url = Ajustes.versionUrl(this);
        // Only URLs that Protocolo.enlaceSeguro accepts are opened; any other value gets a toast
        // instead.
        if (!Protocolo.enlaceSeguro(url)) {
            Toast.makeText(this, "Pídele a Rendaria el enlace de la versión nueva.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Catches the case where no installed app can open the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir el enlace. Pídeselo a Rendaria.", Toast.LENGTH_LONG).show();
        }
    }

    /** Dibuja el resumen de hoy y la lista de los ultimos pagos. */
    private void pintarPagos() {
        long[] resumen = Registro.resumenDeHoy(this);
        // resumen[0] is today's count and resumen[1] is today's total; the singular wording is
        // used only when the count is exactly 1.
        hoyCant.setText("Hoy · " + resumen[0] + (resumen[0] == 1 ? " pago registrado" : " pagos registrados"));
        hoyTotal.setText("$ " + Numeros.conPuntos(resumen[1]));

        // The old rows are cleared first, so repeated paints never stack duplicates.
        lista.removeAllViews();
        // At most 30 entries are drawn; an empty result shows the placeholder line and returns.
        List<JSONObject> pagos = Registro.ultimos(this, 30);
        if (pagos.isEmpty()) {
            TextView vacio = centrado(14, false);
            vacio.setTextColor(0xFF778388);
            vacio.setText("Aquí aparecerán los pagos que lleguen.");
            vacio.setPadding(0, dp(16), 0, 0);
            lista.addView(vacio, Estilo.ancho());
            return;
        }
        for (JSONObject pago : pagos) {
            lista.addView(filaPago(pago), separada());
        }
    }

    /** Una fila de la lista: el monto en grande, con quién y la hora al lado. */
    private View filaPago(JSONObject pago) {
        // A row is verified only with estado "verificado" and a monto ≥ 0. The -1 default makes a
        // missing monto count as unverified, matching the -1 that Interprete stores for ambiguous
        // payments.
        boolean verificado = "verificado".equals(pago.optString("estado")) && pago.optLong("monto", -1) >= 0;

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setBackground(Estilo.forma(this, 0xFFFFFFFF, 12, 0, 0));
        fila.setElevation(dp(1));
        fila.setPadding(dp(14), dp(10), dp(14), dp(10));

        // Unverified rows never show a number and show "¿Monto?" instead.
        String monto = verificado ? "$" + Numeros.conPuntos(pago.optLong("monto")) : "¿Monto?";
        TextView montoTxt = Estilo.texto(this, monto, 21, verificado ? 0xFF16284F : 0xFF8A6100, true);
        fila.addView(montoTxt, new LinearLayout.LayoutParams(dp(118), LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout columna = new LinearLayout(this);
        columna.setOrientation(LinearLayout.VERTICAL);
        String pagador = pago.optString("pagador");
        // An unverified row replaces the payer with a prompt to check it; a verified row with no
        // payer shows "Sin nombre".
        if (!verificado) pagador = "Revísalo en Nequi";
        else if (pagador.isEmpty()) pagador = "Sin nombre";
        columna.addView(Estilo.texto(this, pagador, 14, 0xFF223033, false));
        columna.addView(Estilo.texto(this, horaCorta(pago.optString("hora")), 12, 0xFF778388, false));
        fila.addView(columna, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        String canal = pago.optString("fuente");
        // An unverified row is always REVISAR. Otherwise "qr" maps to QR and "breb" to BRE-B, and
        // any other source, empty included, shows NEQUI.
        String etiqueta = !verificado ? "REVISAR"
            : "qr".equals(canal) ? "QR" : "breb".equals(canal) ? "BRE-B" : "NEQUI";
        TextView chip = Estilo.texto(this, etiqueta, 11, verificado ? Estilo.marca(this) : 0xFF8A6100, true);
        chip.setBackground(Estilo.forma(this, verificado ? 0xFFE6F3F4 : 0xFFFFF7E0, 9, 0, 0));
        chip.setPadding(dp(8), dp(3), dp(8), dp(3));
        fila.addView(chip);

        return fila;
    }

    /** Hora corta, como "7:12 a. m."; con el dia delante si no es de hoy. */
    private String horaCorta(String hora) {
        // The code reads fixed positions: month 5–7, day 8–10, hour 11–13, minutes 14–16. A string
        // shorter than 16 characters is returned as it is, and null becomes "".
        if (hora == null || hora.length() < 16) return hora == null ? "" : hora;
        try {
            int h = Integer.parseInt(hora.substring(11, 13));
            String suf = h < 12 ? " a. m." : " p. m.";
            // The hour maps to a 12-hour clock: "00" gives 12 a. m., "12" gives 12 p. m., and "19"
            // with minutes "05" gives "7:05 p. m.".
            int h12 = h % 12 == 0 ? 12 : h % 12;
            String resto = h12 + ":" + hora.substring(14, 16) + suf;
            // Si no es de hoy, se agrega el dia para no confundir
            String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!hora.startsWith(hoy)) {
                // For another day, "dd/MM · " goes in front, built from the day and month
                // positions.
                resto = hora.substring(8, 10) + "/" + hora.substring(5, 7) + " · " + resto;
            }
            return resto;
        } catch (Exception e) {
            return hora;
        }
    }

    // --- helpers visuales ---

    private TextView centrado(float sp, boolean negrita) {
        TextView t = Estilo.texto(this, "", sp, 0xFF223033, negrita);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        return t;
    }

    /**
     * Adds an 8 dp bottom margin that separates payment rows.
     */
    private LinearLayout.LayoutParams separada() {
        LinearLayout.LayoutParams lb = Estilo.ancho();
        lb.setMargins(0, 0, 0, dp(8));
        return lb;
    }

    /**
     * Every size in this screen goes through Estilo.dp, so the values above are
     * density-independent.
     */
    private int dp(int v) { return Estilo.dp(this, v); }
}
