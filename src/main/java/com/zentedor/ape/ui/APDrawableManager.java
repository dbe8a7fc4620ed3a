/*
 * Stores a fixed set of icons as Base64-encoded image strings, each tagged with the screen density
 * it was drawn for, and turns them into Drawables sized for the current device. A single instance,
 * made by getInstance, registers the built-in icons in its constructor under the string constants.
 * addDrawable can add further entries or replace existing ones. getDrawable looks an entry up by
 * name, decodes the string to bytes and then to a Bitmap, rescales it by the ratio of device
 * density to source density, and wraps the result in a BitmapDrawable. Nothing decoded is cached,
 * so every call repeats the full decode and scale.
 */
package com.zentedor.ape.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * Callers reach the one shared instance through getInstance; the constructor is private, so no
 * other code can create a second registry.
 */
public class APDrawableManager {

     // -- All the drawable constants
     public static final String IC_ACTION_SEARCH =
         "com.zentedor.ape.ic_search";

     /**
      * Each constant is only a map key: getDrawable finds an image only if the same string was
      * passed to addDrawable, and returns null for any other name.
      */
     public static final String IC_CROSS =
         "com.zentedor.ape.ic_cross";

     public static final String IC_CHECK_ON =
         "com.zentedor.ape.ic_check_on";

     public static final String IC_CHECK_ON_DISABLED =
         "com.zentedor.ape.ic_check_on_disabled";

     public static final String IC_CHECK_OFF =
         "com.zentedor.ape.ic_check_off";

     public static final String IC_CHECK_OFF_DISABLED =
         "com.zentedor.ape.ic_check_off_disabled";

     public static final String IC_RADIO_ON =
         "com.zentedor.ape.ic_radio_on";

     public static final String IC_RADIO_ON_DISABLED =
         "com.zentedor.ape.ic_radio_on_disabled";

     public static final String IC_RADIO_OFF =
         "com.zentedor.ape.ic_radio_off";

     public static final String IC_RADIO_OFF_DISABLED =
         "com.zentedor.ape.ic_radio_off_disabled";

    // -- Members
    private static APDrawableManager instance;
    /**
     * Holds one entry per name, because HashMap.put replaces the value when addDrawable is called
     * again with a name already present.
     */
    private Map<String, DrawableInfo> drawables = new HashMap<>();

    // -- Constructors
    private APDrawableManager() {
        // Registered at XXHDPI (3.0), so on a 3.0-density screen the scale is 1 and the bitmap
        // keeps its size, while on an MDPI screen it is shrunk to a third of each side.
        addDrawable(IC_ACTION_SEARCH, Density.XXHDPI, "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAABCNJREFUeNrsnCFs4zAUht2xlubgQne00lAHW7rS0ZWOjh49eqOjGy1taQdXNKmDF5qjocFnn1501WQ3SWPHL/b/S1bUaW2S9/k9v+fYEQKCIAiCIAiCIAiCIAiCIAiCnGvE6WKur69TeRjTx++ylbLl9Ln4+PgoAMCuwa/kYSqbOqYNvqKAZNQOIQAZeTD6RB4Wss1kSzr+nAKxkSAyAGhu+LlsE8s/r8LUeoggRj0ZX4WYlYUeX6eDbK8SRAkA/41/Rz2/qQpqx7ps4TXqu88SQh41AAo5dxTr6wx2oEE1O/F7CQ3WU2p1g7UKSfsoAZDxH2sym7MH0BbjyQt3CK4ArE70/JLi9MES6NuaEPeL8+A8cmD8UzHfySApz6lC0r3BG9S5fnKtGS4cZDsm4++lEZ5dZCjkTU9k7K9SUB64esCFReNPKNU0Gf/F5Y1Q1mOCkMrrW4buAQtDnn9wbfyGEOaUSYUHgHr/3DTg9nlDBGFrCEXLUD1gYRgAvVSl8pw7SnO/akadJTgAupQzs5FqdtCmxbUOFwBlPkkLA/TlBZnJC0LzAN20QMGk+NkZMqIkJABXhoLLuygElg2vebAAUq4AqrFI87dvQQCgZ7im+MtFf0L2gLEu/jNLtX8LxuoKYDIAACJkD0gF5BVACRP6BZAP9L6LUADodMnM2EnIAHQ3MmE27ZsGC4Ae87GuNA3XElQI0hVdUw43R56Ycq4NnAFgMu9+o8vcOFXqNgCY5n0WDO5PN/X8GVIaWo0Duh419+kF9BBelwy8BwWAtDNMU9x6jP26Z9QFt0VaVgDQvLuuKFvQoqm+tRL6eaqNYCabhdja8Pd707S1o95/Z0g9M47rRK0BINc+GELRYx8Q5DlmJwb/tWAo21MRr6bq2DUE6vkr0xjFdb+Ai8W5ysiPwrxQdkvrdmydr1r7ear6Vud94ghh5DAUrGqKt86b6+R5FpRpNUl3WUJwuUOmDkIFYtdmARelmDfivF2W7CA43SNGi7YeGvTQav+veoCum6ep5nSa7iceDIQ+NuklBKGvVHRH3jGpgaAShinBHVPysO0bTJ/7hJfCzR7h43CmNublNYkAK+/odac8ecNS2F2fWdCAvm+RjbGB4OVdEZQ6zqidE5qUkdSs5nvN1lb2ELy/LeVo/296BOPqSw+vnrz9G6TbpK/cIbB6XY1DyFNx3kY95xAuRBw6d0bW+RRKLAC6rNJwCiEWAF3lDEIsAEquEGIBsOUKYRQJgC7pqNPsKBoAXCFEBcARhB9dNqNHlwXVvE/inDGh0zrYKNNQyxASAPALIQcAfxA6L/SNvhLuCOENhZg/CLn83gYA/ECo/heVsIc6IacCrASAfiEog7/ZCDsA0AxCVWQlFO8zWAWCIAiCIAiCIAiCIAiCIAgaqP4KMACMibSnhlIjegAAAABJRU5ErkJggg==");

        // Registered at HDPI (1.5); on an XHDPI (2.0) screen the scale is 2.0 / 1.5 ≈ 1.333, so a
        // side of 90 pixels would become 120.
        addDrawable(IC_CROSS, Density.HDPI, "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAYAAABccqhmAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAALEwAACxMBAJqcGAAABUFJREFUeJzt3EtuW0cQhtFiBpFX6gD2YvxI4iTeRQAPsrtkYFC+iEiKvLdf1X0OwLG6bP0foIEUAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAM7U1EvIuIU++HUNwpIt5HxFPvhzCmNxHxT0T8GxG/hwjM5BQRX+P7/+23EAH+Zzv+80cE5rAd//kjAjy7NH4RmMOl8YsAz26NXwRyuzV+EeCu8YtATveMXwQW9sj4RSCXR8YvAgvaM34RyGHP+EVgIUfGLwJjOzJ+EVhAifGLwJhKjF8EJlZy/CIwlpLjF4EJ1Ri/CIyhxvhFYCI1xy8CfdUcvwhMoMX4RaCPFuMXgcRajl8E2mo5fhFI6l20/QbZRoB6eoz//Hnb4D4KOUXElxCBmfQc/+cG91GYCMzD+NlFBPIzfg4RgbyMnyJEIB/jpygRyMP4qUIExmf8VCUC4zJ+mhCB8Rg/TYnAOIyfLkSgP+OnKxHox/gZggi0Z/wMRQTaMX6GJAL19Rz/pwb3kVzPCPzW4L6ejJ8URKA84ycVESjH+ElJBI4zflITgf2MnymIwOOMn6mIwP2MnymJwOuMn6mJwHXGzxJE4CXjZyki8IPxsyQRMH4Wt3IEjB9izQgYP2ysFIGe4//Y4D7YpWcEfm1wX4Txw00zR8D44Q4zRsD44QEzRcD4YYcZImD8cEDmCBg/FJAxAsYPBWWKgPFDBRkiYPxQ0cgRMH5oYMQIGD80NFIEjB86GCECxg8d9Y6A8UNnPSPQ4/OhzD8bzGOVCBg/XDF7BIwfXjFrBIwf7jRbBIwfHjRLBIwfdsoeAeOHg7JGwPihkGwRMH4oLEsEjB8qGT0Cxg+VjRoB44dGRouA8UNjo0TA+KGT3hEw/uR+6v0ADjt1/NpPnb8+LOsUEX9E/x8BvoQIQFOjjF8EoLHRxi8C0Mio4xcBqGz08YsAVJJl/CIAhWUbvwhAIVnHLwJwUPbxiwDsNMv4RQAeNNv4RQDuNOv4RQBeMfv4RQCuOEXEn9F/nCIAjfUc/4fo9/cERIDl9R7/+Q0iAI2NMP7tW0QAGhlp/Ns3iQBUNuL4t28TAahk5PFv3ygCUFiG8W/fKgJQSKbxb98sAnBQxvFv3y4CsFPm8W9vEAF40Azj394iAnCnmca/vUkE4BUzjn97mwjAFTOP/0wE4IJTRPwVc4//TARgo+f4Pza47xIRgFhz/GciwNJWHv+ZCLAk4/9BBFiK8b8kAizB+K8TAaZm/K8TAaZk/PcTAaZi/I8TAaZg/PuJAKkZ/3EiQErGX44IkIrxlycCpGD89YgAQztFxNcw/ppEgCH1HP+nBveNRAQYivG3JwIMwfj7EQG6Mv7+RIAujH8cIkBTxj8eEaAJ4x+XCFCV8Y9PBKjC+PMQAYoy/nxEgCKMPy8R4BDjz08E2MX45yECPMT45yMC3O19GP+Mekbglwb3UchTRHyLtt8gn5tcRo8I/B0RP7c4jnJaRsD422oZAeNPrEUEjL+PFhEw/gnUjIDx91UzAsY/kRoRMP4x1IiA8U+oZASMfywlI2D8EysRAeMfU4kIGP8CjkTA+Md2JALGv5A9ETD+HPZEwPgX9EgEjD+XRyJg/Au7JwLGn9M9ETB+bkbA+HO7FQHj59mlCBj/HC5FwPh5YRsB45/LNgLGz1VPEfG29yOo4hTff6XX+AEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABgZP8BOiKivfkQKPUAAAAASUVORK5CYII=");

        // This entry and the ones after it are registered at MDPI (1.0), so their scale equals the
        // device density: doubled on a 2.0 screen, tripled on a 3.0 screen.
        addDrawable(IC_CHECK_ON, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsSAAALEgHS3X78AAAACXZwQWcAAAAgAAAAIACH+pydAAAEl0lEQVRYw+2Wb1MTVxTGn3Pv7ibZhCQGFFFHQVDbMYAjojAOn6cfoR+kLzr9EP0GtlN9g1ZetGodRUUg/E0oIbubbHb33nv6gjAjFEhw7Kv6zOzLnOd3nnPm5AJf9X8X/RdFf1oAARCffAzAANAA+Lt7PQAsLy9nAPSdFVJziEC/sX312mnp9ZTmQAb6rb+bPPMAhABiAOYA4tjiHfPvAUyfrXcmwxEl7MnY7FqxqVvtyBcsmi+X4x9+bOqlLQA+gOgAwjqhUh+AaWYebLVakpl7MQcjIYVAGFGXWu5YlfX36c2NWlZYquRcoV+RhuqMQXeSOBGAAKDVasn5+flCLpdT3TpnSogpJCMb0i02KTZ16Xth4dqE5779sCD/fLI1/c0Mqm4efmcUCQC2Ti3LjFwup2ZmZrz9Dhn7+wQQRIfTwHBMin0ZmZrV0nCWVitu4DWLF2/tuNX4F+q7EuXdTT338S8s3J7FGvYXE6clcCRcA+aEDBJiKAIIBMkECYaB5kBEZscKdcVZWn3l+l6rOHSr5lbjR6R0CK/mtoN6/GZkQjU68fMZAAwZbgvFTaE5EJrbAiBIShkim5kVJbwnQ7XufKy8zvheeMjcrxaVqk5Uy/cW59P9W7VO/OoAogsAg0mRYl9Epma1VdXe2t60HcfiUqlfSZFmZoVI/20tVxYzzSAuDN3aOWSO3fve3TtT9Tp5lYba2gHQ7AD0kgCDKaGEPRmqDeft+5dZpeJCPVjRV8IRf3BoQBmjaHVlPaVjq+/izZ1MNX5EiW7D2+xPpDftTY7P+AX3aiuOFrcb6o89AG0A+uAOdAUAFDQH4uPyh7TioNh/YyWjvBf8bnFNhma0lURGkCq6F26sp6vtx6RMBG+jlNjNB43rI+Uwnx6JMvJSVLSn9jain1sA1KeXUKCrGAymZjMQPn6X2+ETgl0XAzcq7uraYh8nbu782Ha62v6NlI7QWBuIneZsY7I863u1FAl1XqdoQJXsB+2j5j0AEAAJibQZuznahj/m7a0XEsMGwgno2ngrdW50KVVrPyalY+ytXYjdeK5xZ/yhX8yMRUL1KxvnlCVy2pXD+qh5TwDENlsir/vSl5Lx8r3Abj5oeBulxLBBm1dpN1qA0jH2KoNxLpnbm7w94xfSo+20uJwIk9cCGSbYTJDHOljdAMA225Q3LAaTQkZhomzoxSvA23hWyF/atcGE+spQVMDDRrl8P8inhqOUuJjYVNQwKSZYp97xrneAICHJNbbYv4PFDDBZFvzilc3e2rO8TlKmJOcat7+dauaca3FaDCY2FbWgjCHIrn8ivVxCJlhsUdZA7G8FZSzcHc+Zd+8ux46b4tHrN8OsM5SkxAVlU6Fj3sN+9wjQSWIfggSByGY7k9dT41djIsGSssamgrYoZ85ifiaAAwhJriFYbImsMVBEAIgclkgxkXMm864ARIQgCKynT5/mj06FYQ6h0f5wDs08CAKL6PQH1UkADACu6+rZ2dlGbw+S4xtwXVd/WrNXAB/AcyKazmazn2V+RM87Nf8NedIvPvdReowYgD88PBx+iU6+6qu+uP4BTMx003E1RzsAAAAVdEVYdENyZWF0aW9uIFRpbWUAMS8yMi8xMQHNs8IAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDktMTlUMTU6MzY6NDgtMDc6MDABOLxVAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTA5LTE5VDE1OjM2OjQ4LTA3OjAwcGUE6QAAABx0RVh0U29mdHdhcmUAQWRvYmUgRmlyZXdvcmtzIENTNXG14zYAAAAASUVORK5CYII=");

        addDrawable(IC_CHECK_ON_DISABLED, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAEZSURBVEjH7ZSxTsMwFEVP6ljQH+ADGCkTW508/hkpSGwMT2Jjg6U0SN06phWoFKmYoW2i0tiNxIJQ75Q47xw/20ngmH+QZPdWEk5+jtVZ6adYLphoFRaccskiIJgzJccxoWgU6V5HC31u58WS47CccyX36tejva5rFUuGw+IpedzinQVicWRYPGMKnTVPggIxYurrlCF5Gx4UiEXIxG5wh7Tj+5u4nVFweBJ5wDNscLwYXR0UkHKGISGnx9em+RdudSYDXnePuXUJ+sEdJR5LznWDt9UG9kArCko8BhPDI6dQK6J49D3QioIxoxge2sRaITd4fY/VRAWgbxxI52+haweevgwi9X18XLDkKfhDWU+w/G3Px/zBfAMtcGkJL4j1ygAAACV0RVh0ZGF0ZTpjcmVhdGUAMjAxMS0xMC0yOFQxMTozNzo0NC0wNzowMK81uwcAAAAldEVYdGRhdGU6bW9kaWZ5ADIwMTEtMTAtMjhUMTE6MzY6MzItMDc6MDBYv1SmAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAABJRU5ErkJggg==");

        addDrawable(IC_CHECK_OFF, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAACxIAAAsSAdLdfvwAAACmSURBVEjH7ZQ9DoMgGIbfr7L4gx279hIk9WQ9Q0+mCZfwChZiFw0ODgUDaGxHng148/Ay8AGJnyF70efg7o4HA3X/eAV9jifEgUslXl8Fsw44hLmNmYkWLmYS4PAKCBiz9lpNYYFmzVA6vZkbMKimxzss6Optv8uBN0dJgiRIgpXNbyRo1tXhuGYUERigmJthb6CsSZ9AQZIo91tLKFtpcWaoJv7AAosIKI+CHC0aAAAAFXRFWHRDcmVhdGlvbiBUaW1lADEvMjIvMTEBzbPCAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDExLTEwLTE3VDE2OjE0OjU1LTA3OjAw1rCICQAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMS0xMC0xN1QxNjoxNDo1NS0wNzowMKftMLUAAAAcdEVYdFNvZnR3YXJlAEFkb2JlIEZpcmV3b3JrcyBDUzVxteM2AAAAAElFTkSuQmCC");

        addDrawable(IC_CHECK_OFF_DISABLED, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAABmSURBVEjHY2AYBcMAMKJyjRkZ2NHFUMB/hp9n/yMLsKApYGfQYfiOxwBOhisMP/AZwMjw/exV3PqNtdHdx0RpGIwaMGrAqAEQgJ4b/zNwGmvjUc/J8B+/AT8ZrhAqUCh18ygYhAAAtMsQWPpRa7sAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMTAtMjhUMTM6NDI6MDctMDc6MDC12cTsAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTEwLTI4VDEzOjQyOjA3LTA3OjAwxIR8UAAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=");

        addDrawable(IC_RADIO_ON, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAMAAABEpIrGAAABJlBMVEUAAADg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODg4ODf39/V1dXAwMCwsLCrq6vg4ODg4ODa2tq4uLipqqi7vLfLzcbR08u7vLiqqqi6urrW1tasrKu7vbjX2s7Z3srX3cLV3b68vbitra2trazExb/a3s3Q263M2p/J2pitrq25ubi7vbfT3bnL2p+4y3+esWWVp1+7u7usv3KTp1etxmKz0larq6ng4OCNpEmqzj3BwcHg4OCvr6/X3cPM2qCbsF6VuiaysrKqqqqNo0qVwwusrKyTwgaMthCysrKFoDSUwwbCwsKqq6msv3GrrKm8vbjExr+vr67b29uurq3X19esrKq8vLuxsbGfzw+azAGdzgqZzACZzAH+6TZeAAAAXXRSTlMAByhUeYgENYq8y8wMaL3Mz9TY2XjIzdba1tLR1trVztnW0NDR0tbZ2dTP1tja2dbW09nf5+zV4/H7/dpV8f3UetjR2Of72Nns/dn9+9fx/dPa49nV09jN2c7Z1diUBZKxAAAACXBIWXMAAAsSAAALEgHS3X78AAABaklEQVQ4y9WSW3PBUBSF3UMOiogWIRWOVtBW4l530VKKotWL6///Ez0nnc7khBmv7Xrd38zea61tMPwzGU1mi9VqMZuMR8c2yu6gARLtsFO2w7nT5T7zeH0M4/N6gNvlPJj72cD5RTAUDoe4SDTA+nWEzcXylzEhnoAwEReSVzzrIrdQ7sB1SoTpTDabSUMxdRNwU8T9dnB7J+YkOV8o5GUpJyaLwK71YnJ4IgKUSuVKtVoplyQo3PMOkwao0d5gPC3XG+vNZt2oy+k416RrGqAF2qFOV+ltd0jbntLthB5ASwNYwWMYZvuDPQb2g34Whp+AlQAYDAx3qoYYYAigBXx4xegHGOEVz8SKGt3k0JHjCZ5PxujI2JQ4Etl8QTZn49FwOBrPkM05aRMFFU3ioJR+X8FBLXRB6aN+fVuSUatlvSd/y1q0P/RlqXUX55xa9+fX8qBu9WEAP10xzGrKH3uY0y93+mn/sL4BdXRAUO/qz7MAAAAVdEVYdENyZWF0aW9uIFRpbWUAMS8yMi8xMQHNs8IAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMTAtMTdUMTY6MTQ6NTUtMDc6MDDWsIgJAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTEwLTE3VDE2OjE0OjU1LTA3OjAwp+0wtQAAABx0RVh0U29mdHdhcmUAQWRvYmUgRmlyZXdvcmtzIENTNXG14zYAAAAASUVORK5CYII=");

        addDrawable(IC_RADIO_ON_DISABLED, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAH9SURBVEjH7ZTPahNRFMa/+d+ZJpkkUEHTEkhoQLvJQutq3sCdBbNypQR8AQX36hMIwScobaELn8CspBS6sF0kRLA2FlpIZjLp3GbunXtdGGhmGtOsS7/dOZzz45zL+S5wp1sgaXraAQxkkYYGIMQQLkbN+QGOigew5aHqmSOAGMzmabj402RzARwDJYUUT79QTYYEQFD+Sju+H5n42RzdCHBUrOr9D+frUlfbNg8XgLXLDVKg38X7pTCHdnKKBMABVhT508ljpbH4tcwrag5gfbn1rFO/2I/erkQRfsffQk0MYMAutZ9Knxe3nujV0PIALCzpy1t57L3xS6ftVZwhtoacAGRlv8G62k6ZVz3LBwWFD8/i1Z1yV2sw2Uc23pAEpLSBKm2abmVkXS3LMLLcyqapStoAqdkAwwwhHZlRPoqlI0T5IxOSGUKfDRhLQEyNxbXKJCAkOsQjgt61yt5DAnGpI5wN8GmGiRfEbrFgMs0Cu1UjTNAMhrMBLk/X1QKtdZSDKwQLlINap0DrKk/DjTco8bAYwfAyRe854+ftQQDOecC79v7LH/WLb3y3IAh6x7GOaadc0fofz9alE23bPDSBNbJBlumeeHeP5tC64ZSBCTMxTRqbSbxWf81rpvEU/+zsWiEQ6CzLU/DmtjMw8aHoAEL4//9Q7nQr9BeCFtlzzzEjjwAAACV0RVh0ZGF0ZTpjcmVhdGUAMjAxMS0xMC0yOFQxMzozNDo1NC0wNzowMOj0tdEAAAAldEVYdGRhdGU6bW9kaWZ5ADIwMTEtMTAtMjhUMTM6MzQ6NTQtMDc6MDCZqQ1tAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAABJRU5ErkJggg==");

        addDrawable(IC_RADIO_OFF, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAACxIAAAsSAdLdfvwAAAHkSURBVEjH7ZQ9b9swEIZfOqTkj6CUAndwB1cOYKABmsH+JV20ZejQsT8nY4YM3bT0l9hDiraAAVvxkhYuItGoFUmkzQwJGqmlFQPpmHfk3T24D94Bz3qyiPk5tNHDW/TBAQhM8AUzL9sREFIM4GMI/seqITBCgLGnHgWE+ziBr3myt2AxlQRg2lEvZWsNgQCfvN+VgHAfH/EuZ9PGkh5IV9oayEjErqmjvNSS+IzTMqIECCk+4H1ifW25qpsy/WCRZF6P6dGqmeMcZ8VCaqUEBvBz9q31Kju8KYYDTB/edLLvzZzBx6BoKQBCGz74rOGoTv5vbwk6OV9f1sHhh7Y5gx6Gqz1Bu6l5tgTdNKZJDUP0zIBj8AU7kOXky4W4amGB49gM6INE1JWokCsFBUHfDHgBSGLrKoCtc3LnaZ7Ctp9d0N/8ImAJMJ1VMjJib+48TYAJtKsiVgWImaOgMTEDLiDaMqJyaw6SXNO2hMCFGTDDqLXmal4391FjbjuqucEIMyPAyxBAeGlMryxtCL+yltRLIRAUL0N5CmMEljxa/bCnjXIhkkwbP603CZMIMC5atqzzZV1QRz2sc0wd9Tplj63zPeIEPnhS+8UilhPA0q5sy+Zmp4MCPPmk3UN2PqrP+g+6Bcr9yijF4P1kAAAAFXRFWHRDcmVhdGlvbiBUaW1lADEvMjIvMTEBzbPCAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDExLTEwLTE3VDE2OjE0OjU1LTA3OjAw1rCICQAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMS0xMC0xN1QxNjoxNDo1NS0wNzowMKftMLUAAAAcdEVYdFNvZnR3YXJlAEFkb2JlIEZpcmV3b3JrcyBDUzVxteM2AAAAAElFTkSuQmCC");

        addDrawable(IC_RADIO_OFF_DISABLED, Density.MDPI, "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAD8SURBVEjH7ZS9asMwFIU/N4kFxo7dyaQeAoU8hp5ej1HokMGGDsW20oCUQDrEGSJbako7hZzxovNd/Z0LD92BoumyBEFBxgKw7Ggx6naAnPNCjqbDAIKcjI5aHW8CSMErexrspaeEmBUJ78r8CJBzNnzyoU5OPaLkmTd3F7PR2SuO1K4dtqy/SEjX/faq/uSsE+RTdgB1oiZHEAQUaA74dEBThAEpvfL6FfSkYYDAEJIhDgN+LRdg3Usa7dCGAZql9LolZOzCgHb4/9NasKQNAwwdlZxOSEQ1pMMPUNCQUI4RMqIkoXEf+f/DBH+O89DzPFBiwKL9A+Whu9A3MxVTLuGLVo0AAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMTAtMjhUMTM6MzQ6NTQtMDc6MDDo9LXRAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTEwLTI4VDEzOjM0OjU0LTA3OjAwmakNbQAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=");
    }

    // -- Methods
    public static APDrawableManager getInstance() {
        // The first call builds the instance, which runs every registration in the constructor;
        // later calls return that same object with whatever addDrawable has changed since.
        if (instance == null) {
            instance = new APDrawableManager();
        }
        return instance;
    }

    /**
     * The string is stored as given and only decoded in getDrawable, so a malformed value surfaces
     * there, not here. The density is the divisor of getDrawable's scale and should be the Density
     * value the image was drawn for.
     */
    public void addDrawable(String name, float density, String bitmap) {
        drawables.put(name, new DrawableInfo(density, bitmap));
    }

    public Drawable getDrawable(Context context, String name) {
        // Null means the name was never registered, which leads to the null return below instead
        // of an exception.
        DrawableInfo info = drawables.get(name);
        if (info != null) {
            // Scale from the density the image was drawn for to the device density
            float scale = context.getResources().getDisplayMetrics().density / info.density;
            // Malformed input makes Base64.decode throw IllegalArgumentException.
            byte[] byteArray = Base64.decode(info.b64, Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image, and the
            // getWidth call on the next line would then throw NullPointerException.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            // The casts truncate: on an LDPI (0.75) screen a 33-pixel side of an MDPI image gives
            // 24.75, which becomes 24. A side that truncates to 0 makes createScaledBitmap throw
            // IllegalArgumentException. Passing false turns off bilinear filtering, so each output
            // pixel copies the nearest source pixel and is not blended.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale),
                false);

            // Every call builds a new Bitmap and a new BitmapDrawable, so callers never share a
            // drawable and changing one does not affect another.
            return new BitmapDrawable(context.getResources(), scaledBitmap);
        } else {
            // Callers must handle null for any name that is not in the map, including a null name.
            return null;
        }
    }

    // -- Classes
    class DrawableInfo {

        /**
         * The density the image was drawn for, on the same scale as DisplayMetrics.density;
         * getDrawable divides the device density by this value to get the scale factor.
         */
        public final float density;
        /**
         * Kept in encoded form for the life of the registry, and decoded again on each getDrawable
         * call.
         */
        public final String b64;

        DrawableInfo(float density, String b64) {
            this.density = density;
            this.b64 = b64;
        }

    }

    /**
     * The values are multipliers relative to MDPI = 1.0, the same scale DisplayMetrics.density
     * reports. Dividing one by the other therefore gives a pixel ratio directly: an image
     * registered at LDPI shown on an XXXHDPI screen scales by 4.0 / 0.75 ≈ 5.33.
     */
    public static class Density {

        public static final float LDPI = 0.75f;
        public static final float MDPI = 1.0f;
        public static final float HDPI = 1.5f;
        public static final float XHDPI = 2.0f;
        public static final float XXHDPI = 3.0f;
        public static final float XXXHDPI = 4.0f;

    }

}
