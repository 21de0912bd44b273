package co.rendaria.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/** Las piezas visuales de las dos pantallas, hechas en código (sin layouts). */
public final class Estilo {

    private Estilo() {}

    /** Sin título ni barra de acciones (cada pantalla dibuja la suya); barra de estado de la marca. */
    public static void prepararVentana(Activity a) {
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.getWindow().setStatusBarColor(marca(a));
    }

    /** La barra de arriba: [izquierda] título [derecha]. El título es siempre el hijo 1. */
    public static LinearLayout barra(Context c, View izquierda, String titulo, View derecha) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackgroundColor(marca(c));
        b.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        // Sin vista a la izquierda queda un hueco, para que el título siga siendo el hijo 1.
        b.addView(izquierda != null ? izquierda : new Space(c));
        TextView t = texto(c, titulo, 20, 0xFFFFFFFF, true);
        t.setPadding(dp(c, 8), dp(c, 6), dp(c, 8), dp(c, 6));
        b.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (derecha != null) b.addView(derecha);
        return b;
    }

    /** Un ícono de texto de la barra, como "←". */
    public static View iconoBarra(Context c, String icono, View.OnClickListener accion) {
        TextView t = texto(c, icono, 24, 0xFFFFFFFF, true);
        t.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        t.setOnClickListener(accion);
        return t;
    }

    /** Un ícono dibujado de la barra, como el engranaje. */
    public static View iconoBarraDibujo(Context c, int dibujo, String descripcion,
                                        View.OnClickListener accion) {
        ImageView i = new ImageView(c);
        i.setImageResource(dibujo);
        i.setContentDescription(descripcion);
        i.setAdjustViewBounds(true);
        i.setMaxHeight(dp(c, 32));
        i.setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
        i.setOnClickListener(accion);
        return i;
    }

    /** Todo el ancho, alto justo; quien llama le pone márgenes. */
    public static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Un aviso ámbar que se puede tocar. */
    public static TextView aviso(Context c, String mensaje) {
        TextView t = texto(c, mensaje, 14, 0xFF8A6100, false);
        t.setBackground(forma(c, 0xFFFFF7E0, 12, 0xFFF5B82E, 2));
        t.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        t.setClickable(true);
        return t;
    }

    /** Un rectángulo redondeado; un borde de color 0 no se dibuja. */
    public static GradientDrawable forma(Context c, int fondo, int radioDp, int borde, int grosorDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fondo);
        g.setCornerRadius(dp(c, radioDp));
        if (borde != 0) g.setStroke(dp(c, grosorDp), borde);
        return g;
    }

    public static TextView texto(Context c, String texto, float sp, int color, boolean negrita) {
        TextView t = new TextView(c);
        t.setText(texto);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** El color de la marca. */
    public static int marca(Context c) {
        return c.getColor(R.color.marca);
    }

    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** El título de una sección. */
    public static TextView seccion(Context c, String titulo) {
        TextView t = texto(c, titulo, 14, 0xFF778388, true);
        t.setPadding(dp(c, 4), dp(c, 18), 0, dp(c, 6));
        return t;
    }

    /** Una tarjeta blanca redondeada, vertical. */
    public static LinearLayout tarjeta(Context c) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackground(forma(c, 0xFFFFFFFF, 14, 0, 0));
        t.setElevation(dp(c, 1));
        t.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        return t;
    }

    public static Button boton(Context c, String texto, int fondo, int colorTexto,
                               View.OnClickListener accion) {
        Button b = new Button(c);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextColor(colorTexto);
        b.setBackground(forma(c, fondo, 10, 0, 0));
        b.setOnClickListener(accion);
        return b;
    }

    /** Una fila: [título / subtítulo] a la izquierda, el control a la derecha. */
    public static LinearLayout fila(Context c, String titulo, String subtitulo, View derecha) {
        LinearLayout f = new LinearLayout(c);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setPadding(0, dp(c, 8), 0, dp(c, 8));
        LinearLayout textos = new LinearLayout(c);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.addView(texto(c, titulo, 15, 0xFF223033, false));
        textos.addView(texto(c, subtitulo, 12, 0xFF778388, false));
        f.addView(textos, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        f.addView(derecha);
        return f;
    }
}
