/*
 * Builds the whole settings screen in code and keeps it in step with the stored settings. onCreate
 * lays out cards for the business name and activation code, the speaker-only switch, the speaking
 * hours, the voice choice, the log and a hidden diagnostics card. onResume calls pintar to refresh
 * every value shown and calls cargarVoces to rebuild the voice list. Most controls write through
 * Ajustes, Voz, Registro or Enlace and then call pintar, so the screen shows what was stored. The
 * main-thread Handler reloj runs the delayed tasks, and onPause clears it.
 */
package co.rendaria.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * LA CONFIGURACION. Decide todo lo que depende de este celular:
 *  - el negocio y el CODIGO DE ACTIVACION (lo da Rendaria, de un solo uso),
 *  - Solo bocina (el celular sin Nequi que solo anuncia lo que manda el servidor),
 *  - el horario de la voz,
 *  - la voz con la que dice los pagos,
 *  - el registro,
 *  - si el celular permite que los avisos lleguen a tiempo.
 *
 * El diagnostico (los ultimos avisos) queda escondido hasta tocar el titulo 5 veces.
 */
public class PantallaAjustes extends Activity {

    /**
     * The activation field; activar reads and trims it, then empties it once Enlace answers,
     * whether or not the answer was a success.
     */
    private EditText codigo;
    private TextView estadoTxt;
    /**
     * These views are created in onCreate and filled only by pintar, so they must exist before
     * onResume runs.
     */
    private TextView horarioResumen, registroSub, permisoAviso;
    private Button horaDesdeBtn, horaHastaBtn;
    private LinearLayout voces;

    /**
     * Radio buttons of the voice rows; each sits in its own row rather than a RadioGroup, so
     * filaVoz unchecks the others by hand; cargarVoces clears this list on every rebuild.
     */
    private final List<RadioButton> radios = new ArrayList<>();
    /**
     * Main-thread handler for the 800 ms voice-list retries and the 4-second status repaint after
     * activation; onPause removes everything pending on it.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Voz.iniciar is called before any view is built, and cargarVoces later polls Voz.listo
        // until it reports ready.
        Voz.iniciar(this);
        Estilo.prepararVentana(this);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFF2F5F6);
        // The listener near the end of onCreate takes child 1 of this bar as the tappable title,
        // so it relies on that child order.
        LinearLayout barra = Estilo.barra(this,
            Estilo.iconoBarra(this, "←", new View.OnClickListener() { public void onClick(View v) { finish(); } }),
            "Ajustes", null);
        raiz.addView(barra, Estilo.ancho());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(4), dp(16), dp(16));

        // --- NEGOCIO + CODIGO DE ACTIVACION ---
        col.addView(Estilo.seccion(this, "Negocio"));
        LinearLayout tNeg = Estilo.tarjeta(this);
        tNeg.addView(Estilo.texto(this, "Nombre del negocio", 13f, 0xFF778388, false), conMargen(10));
        EditText negName = new EditText(this);
        negName.setText(Ajustes.negocio(this));
        negName.setHint("Ej: Comidas Rápidas La Esquina");
        // Every edit hands the full current text to Ajustes.negocio, so there is no save button
        // and each keystroke goes through.
        negName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { Ajustes.negocio(PantallaAjustes.this, s.toString()); }
        });
        tNeg.addView(negName, Estilo.ancho());

        tNeg.addView(Estilo.texto(this, "Código de activación (de un solo uso, lo da Rendaria)", 13f, 0xFF778388, false),
            conMargen(10));
        LinearLayout filaCodigo = new LinearLayout(this);
        filaCodigo.setGravity(Gravity.CENTER_VERTICAL);
        codigo = new EditText(this);
        codigo.setHint("Ej: K7M2-9QXB");
        // The caps flag only asks the keyboard for capitals; activar trims the text but does not
        // change its case.
        codigo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Zero width with weight 1 lets the field take all the row width the Activar button leaves
        // free.
        filaCodigo.addView(codigo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filaCodigo.addView(Estilo.boton(this, "Activar", Estilo.marca(this), 0xFFFFFFFF,
            new View.OnClickListener() { public void onClick(View v) { activar(); } }));
        tNeg.addView(filaCodigo, Estilo.ancho());

        estadoTxt = Estilo.texto(this, "", 13f, 0xFF778388, false);
        estadoTxt.setPadding(0, dp(4), 0, dp(10));
        tNeg.addView(estadoTxt, Estilo.ancho());
        col.addView(tNeg, Estilo.ancho());

        // --- SOLO BOCINA (este celular no tiene Nequi) ---
        col.addView(Estilo.seccion(this, "Este celular"));
        LinearLayout tSolo = Estilo.tarjeta(this);
        Switch bocina = new Switch(this);
        bocina.setChecked(Ajustes.soloBocina(this));
        // Turning the switch on also calls Centinela.iniciar; Enlace.despertar runs in both
        // directions, and pintar hides the notification-permission banner while speaker-only is
        // on.
        bocina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean activo) {
                Ajustes.soloBocina(PantallaAjustes.this, activo);
                if (activo) Centinela.iniciar(PantallaAjustes.this);
                Enlace.despertar(PantallaAjustes.this);
                pintar();
            }
        });
        tSolo.addView(Estilo.fila(this, "Solo bocina",
            "este celular no tiene Nequi: solo habla los pagos que le manda el servidor", bocina));
        col.addView(tSolo, Estilo.ancho());

        // --- HORARIO ---
        col.addView(Estilo.seccion(this, "Voz"));
        LinearLayout tHora = Estilo.tarjeta(this);
        tHora.addView(Estilo.texto(this, "Horario de la voz", 15f, 0xFF223033, true));
        horaDesdeBtn = Estilo.boton(this, "", 0xFFE6F3F4, Estilo.marca(this),
            new View.OnClickListener() { public void onClick(View v) { pedirHora(true); } });
        horaHastaBtn = Estilo.boton(this, "", 0xFFE6F3F4, Estilo.marca(this),
            new View.OnClickListener() { public void onClick(View v) { pedirHora(false); } });
        tHora.addView(Estilo.fila(this, "Empieza a hablar a las", "hora de inicio", horaDesdeBtn));
        tHora.addView(Estilo.fila(this, "Deja de hablar a las", "hora de cierre", horaHastaBtn));
        horarioResumen = Estilo.texto(this, "", 13f, 0xFF778388, false);
        tHora.addView(horarioResumen, Estilo.ancho());
        tHora.addView(Estilo.fila(this, "Todo el día", "la voz habla las 24 horas",
            Estilo.boton(this, "24 horas", 0xFFE6F3F4, Estilo.marca(this),
                new View.OnClickListener() { public void onClick(View v) {
                    // Start and end are both set to 0, which the button labels as speaking all
                    // day; pintar then shows 00:00 on both buttons.
                    Ajustes.horario(PantallaAjustes.this, 0, 0);
                    pintar();
                } })));

        // --- VOZ ---
        tHora.addView(Estilo.texto(this, "Escoge la voz (toca ▶ para oírla):", 13f, 0xFF778388, false),
            conMargen(6));
        voces = new LinearLayout(this);
        voces.setOrientation(LinearLayout.VERTICAL);
        tHora.addView(voces, Estilo.ancho());
        tHora.addView(Estilo.fila(this, "Instalar más voces del celular", "luego vuelve aquí y escógela",
            Estilo.boton(this, "Abrir", 0xFFE6F3F4, Estilo.marca(this),
                new View.OnClickListener() { public void onClick(View v) { abrirVocesDelCelular(); } })));
        col.addView(tHora, Estilo.ancho());

        // --- REGISTRO ---
        col.addView(Estilo.seccion(this, "Registro"));
        LinearLayout tReg = Estilo.tarjeta(this);
        LinearLayout filaExp = Estilo.fila(this, "Exportar registro", "",
            Estilo.boton(this, "Exportar", 0xFFE6F3F4, Estilo.marca(this),
                new View.OnClickListener() { public void onClick(View v) { exportar(); } }));
        // The subtitle view is found by position (child 1 of the row's first child), so this
        // depends on how Estilo.fila builds a row; pintar later fills it with the log count.
        registroSub = (TextView) ((LinearLayout) filaExp.getChildAt(0)).getChildAt(1);
        tReg.addView(filaExp);
        tReg.addView(Estilo.fila(this, "Borrar registro", "solo la lista de este celular",
            Estilo.boton(this, "Borrar", 0xFFFDEAEA, 0xFFC62828,
                new View.OnClickListener() { public void onClick(View v) { confirmarBorrar(); } })));
        col.addView(tReg, Estilo.ancho());

        // --- DIAGNOSTICO: ESCONDIDO ---
        // Se destapa tocando el "Ajustes" de la barra 5 veces.
        final TextView diagTitulo = Estilo.seccion(this, "Diagnóstico");
        final LinearLayout diag = Estilo.tarjeta(this);
        // The diagnostics text is built once here and pintar never refreshes it, so new readings
        // appear only when the screen is opened again.
        List<String> ult = Registro.ultimasMediciones(this, 6);
        diag.addView(Estilo.texto(this, "Últimos avisos (llegada y voz por separado)", 15f, 0xFF223033, false));
        diag.addView(Estilo.texto(this,
            ult.isEmpty() ? "Todavía no ha llegado ninguno." : TextUtils.join("\n", ult), 12f, 0xFF778388, false));
        diag.addView(Estilo.texto(this,
            (Ajustes.sinAhorroDeBateria(this) ? "✔ Sin ahorro de batería" : "✖ Con ahorro de batería: los avisos pueden atrasarse")
                + " · voz " + (Voz.listo() ? "lista" : "arrancando"), 12f, 0xFF778388, false));
        diagTitulo.setVisibility(View.GONE);
        diag.setVisibility(View.GONE);
        col.addView(diagTitulo);
        col.addView(diag, Estilo.ancho());
        // A one-element array lets the anonymous listener change the counter; it never resets, so
        // from the fifth tap on the card stays visible for the life of this activity.
        final int[] toques = {0};
        barra.getChildAt(1).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (++toques[0] >= 5) { diagTitulo.setVisibility(View.VISIBLE); diag.setVisibility(View.VISIBLE); }
        } });

        // --- PERMISO DE AVISOS ---
        permisoAviso = Estilo.aviso(this, "Falta el permiso de avisos. Toca aquí para darlo.");
        permisoAviso.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the system page where the app can be allowed to read notifications; the banner
            // reads this permission through Ajustes.tienePermisoDeAvisos.
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } });
        col.addView(permisoAviso, conMargen(16));

        TextView version = Estilo.texto(this,
            "Rendaria Pay · versión " + Ajustes.versionInstalada(this), 12f, 0xFF778388, false);
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(version, conMargen(16));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        // Zero height with weight 1 makes the scroll area fill everything below the top bar.
        raiz.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repainting on each resume shows changes made elsewhere, such as the notification
        // permission granted in system settings.
        pintar();
        cargarVoces();
    }

    @Override
    protected void onPause() {
        // Dropping pending callbacks stops the voice retry loop and the delayed status repaint
        // while paused; onResume starts the voice loading again.
        reloj.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void pintar() {
        horaDesdeBtn.setText(Horario.hhmm(Ajustes.vozDesde(this)));
        horaHastaBtn.setText(Horario.hhmm(Ajustes.vozHasta(this)));
        horarioResumen.setText(Horario.resumen(Ajustes.vozDesde(this), Ajustes.vozHasta(this)));
        registroSub.setText(Registro.leer(this).size() + " registros guardados");
        // The banner shows only when notification access is missing and the phone is not in
        // speaker-only mode.
        permisoAviso.setVisibility(Ajustes.tienePermisoDeAvisos(this) || Ajustes.soloBocina(this) ? View.GONE : View.VISIBLE);
        pintarEstado();
    }

    // El estado del codigo: es lo que le dice al tendero si todo quedo listo.
    private void pintarEstado() {
        // The checks run in a fixed order: not activated, then a last check time of 0 (shown as
        // still verifying), then no reason to be silent (active with its end date), else the
        // reason as text from Protocolo.explicar.
        String motivo = Ajustes.motivoSinVoz(this);
        if (!Ajustes.activado(this)) {
            estadoTxt.setText("Sin activar: escribe el código y toca Activar.");
            estadoTxt.setTextColor(0xFF8A6100);
        } else if (Ajustes.ultimaConsulta(this) == 0) {
            estadoTxt.setText("Verificando el servicio… (necesita internet)");
            estadoTxt.setTextColor(0xFF778388);
        } else if (motivo == null) {
            // The end date is written as day number, "de" and the short month name in Colombian
            // Spanish.
            estadoTxt.setText("✔ Activo · vigente hasta el "
                + new SimpleDateFormat("d 'de' MMM", new Locale("es", "CO"))
                .format(new Date(Ajustes.vigenteHasta(this))));
            estadoTxt.setTextColor(0xFF1A7F4B);
        } else {
            estadoTxt.setText(Protocolo.explicar(motivo));
            estadoTxt.setTextColor(0xFF8A6100);
        }
    }

    private void activar() {
        String c = codigo.getText().toString().trim();
        // An empty code makes no network call; it shows the text Protocolo.textoActivacion gives
        // for 400 with an empty message.
        if (c.isEmpty()) { estadoTxt.setText(Protocolo.textoActivacion(400, "")); estadoTxt.setTextColor(0xFF8A6100); return; }
        estadoTxt.setText("Activando… (necesita internet)");
        estadoTxt.setTextColor(0xFF778388);
        Enlace.activar(this, c, new Enlace.AlTerminar() { public void listo(boolean ok, String msg) {
            // The reply can come after the screen is closed, so it is ignored once the activity is
            // finishing.
            if (isFinishing()) return;
            estadoTxt.setText(msg);
            estadoTxt.setTextColor(ok ? 0xFF1A7F4B : 0xFF8A6100);
            codigo.setText("");
            // Four seconds later the reply message is replaced by the lasting status from
            // pintarEstado; if the screen is paused first, onPause cancels this.
            reloj.postDelayed(new Runnable() { public void run() { if (!isFinishing()) pintarEstado(); } }, 4000);
        } });
    }

    /* ---------------- las voces ---------------- */

    private void cargarVoces() {
        // Clearing both the views and the list first keeps repeated resumes and retries from
        // stacking duplicate rows.
        voces.removeAllViews();
        radios.clear();
        if (!Voz.listo()) {
            voces.addView(Estilo.texto(this, "Cargando voces…", 14f, 0xFF778388, false));
            // While the engine is not ready, this retries every 800 ms, and each retry draws the
            // placeholder again.
            reloj.postDelayed(new Runnable() { public void run() { cargarVoces(); } }, 800);
            return;
        }
        List<Voice> lista = Voz.vocesEnEspanol();
        if (lista.isEmpty()) {
            voces.addView(Estilo.texto(this,
                "El celular no tiene voces en español. Toca «Abrir» para instalar una.",
                14f, 0xFF8A6100, false));
            // With no Spanish voices, Voz.diagnostico is shown under the hint to explain what the
            // engine reported.
            voces.addView(Estilo.texto(this, Voz.diagnostico(), 11f, 0xFF778388, false));
            return;
        }
        String elegida = Voz.nombreElegida();
        int i = 0;
        // Rows are numbered from 1 (pre-increment), and the number goes to Voz.nombreAmigable for
        // the label.
        for (final Voice v : lista) voces.addView(filaVoz(v, ++i, elegida));
    }

    private View filaVoz(final Voice v, int numero, String elegida) {
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(0, dp(2), 0, dp(2));

        final RadioButton radio = new RadioButton(this);
        radio.setText(Voz.nombreAmigable(v, numero) + "\n" + Voz.detalle(v));
        radio.setTextSize(14);
        radio.setTextColor(0xFF223033);
        // A row is checked only when its name equals the stored choice; if elegida is null, no row
        // is checked.
        radio.setChecked(v.getName().equals(elegida));
        radio.setButtonTintList(ColorStateList.valueOf(Estilo.marca(this)));
        radio.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            Voz.usar(PantallaAjustes.this, v);
            // Because the buttons are not in a RadioGroup, this loop keeps exactly one checked:
            // the one tapped.
            for (RadioButton r : radios) r.setChecked(r == radio);
        } });
        radios.add(radio);
        fila.addView(radio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        fila.addView(Estilo.boton(this, "▶", 0xFFE6F3F4, Estilo.marca(this),
            new View.OnClickListener() { public void onClick(View x) { Voz.probar(PantallaAjustes.this, v); } }));
        return fila;
    }

    private void abrirVocesDelCelular() {
        // If no activity answers the text-to-speech settings action, startActivity throws and the
        // general settings page opens instead.
        try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
        catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }

    /* --------------- el horario --------------- */

    private void pedirHora(final boolean inicio) {
        int actual = inicio ? Ajustes.vozDesde(this) : Ajustes.vozHasta(this);
        // 1440 minutos = un dia entero
        if (actual >= Horario.DIA) actual = 0;
        TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker tp, int h, int m) {
                // Hours and minutes become minutes since midnight, for example 21:30 gives
                // 21*60+30 = 1290.
                int min = h * 60 + m;
                // Only the edited end changes; the other end is read again from Ajustes and saved
                // unchanged.
                if (inicio) Ajustes.horario(PantallaAjustes.this, min, Ajustes.vozHasta(PantallaAjustes.this));
                else Ajustes.horario(PantallaAjustes.this, Ajustes.vozDesde(PantallaAjustes.this), min);
                pintar();
            }
        }, actual / 60, actual % 60, true);
        dlg.setTitle(inicio ? "HORA DE INICIO: ¿desde qué hora habla la voz?"
                            : "HORA DE CIERRE: ¿hasta qué hora habla la voz?");
        dlg.show();
    }

    /* ---------------- el registro ---------------- */

    private void exportar() {
        try {
            // Any exception from writing the file or starting the share is caught, and its message
            // is shown in a toast.
            Uri uri = Registro.exportar(this);
            Toast.makeText(this, "Guardado en Descargas", Toast.LENGTH_LONG).show();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the app that receives the file open the returned Uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Enviar registro"));
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void confirmarBorrar() {
        new AlertDialog.Builder(this)
            .setTitle("¿Borrar el registro?")
            .setMessage("Se borra la lista de pagos guardada en este celular.")
            .setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
                // After deleting, pintar updates the "registros guardados" count.
                public void onClick(DialogInterface d, int w) { Registro.borrar(PantallaAjustes.this); pintar(); }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Full-width layout params from Estilo.ancho with only a top margin, given in dp.
     */
    private LinearLayout.LayoutParams conMargen(int dpArriba) {
        LinearLayout.LayoutParams lp = Estilo.ancho();
        lp.setMargins(0, dp(dpArriba), 0, 0);
        return lp;
    }

    /**
     * Converts dp to pixels through Estilo.dp for the padding and margins used here.
     */
    private int dp(int v) { return Estilo.dp(this, v); }
}
