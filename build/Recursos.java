/*
 * Prepares library resources for an aapt v1 link, a step Maven cannot do by itself. main unpacks
 * each AAR under target/aar in sorted order. Jar classes go to a class folder, res/ entries go to
 * target/res-lib, and main records which packages need R classes and every macro definition. Each
 * copied folder is then rewritten by adaptar, using the framework attribute set from
 * atributosDeAndroid and the macros gathered from all AARs. Ids from the project's R.java are
 * pinned through a generated public.xml, aapt links everything, and the aapt R.java is compared
 * with the project's. The static locales set carries state between adaptar calls.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Paso de compilación (lo llama Maven en generate-sources; Maven no sabe de AAR):
 * 1) desempaqueta las clases de cada AAR de target/aar en target/classes (las de androidx.test,
 *    que trae Robolectric, en target/test-classes);
 * 2) copia sus res/ adaptadas a lo que entiende el aapt v1 de Debian (API 29);
 * 3) fija con res/values/public.xml los ids de src/main/java/com/evlavex/pos/R.java;
 * 4) enlaza con aapt el paquete que carga Robolectric (target/app.ap_) y las clases R de las
 *    librerías, y falla si algún id de R.java se movió.
 * Uso: java build/Recursos.java <proyecto> <framework-res.apk>
 */
public class Recursos {

    /**
     * Both are set once at the start of main: base is the absolute project root from the first
     * argument, and destino is its target folder.
     */
    static Path base, destino;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        destino = base.resolve("target");
        Path libres = destino.resolve("res-lib");
        // res-lib is emptied first so that rewritten files from an earlier run cannot survive; the
        // Files.copy below, which has no REPLACE_EXISTING, would also throw on a file that already
        // exists.
        borrar(libres);
        // The framework attribute names must be known before any library folder is adapted,
        // because adaptar keeps only android: attributes found in this set.
        Set<String> atributos = atributosDeAndroid(framework);

        List<String> paquetes = new ArrayList<>();
        List<Path> carpetas = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        List<Path> aars;
        // Sorting fixes the order of paquetes, carpetas and the -S arguments. It also decides
        // which library keeps the format of a shared local attribute in definirUnaVez, and which
        // definition wins for a repeated macro.
        try (Stream<Path> s = Files.list(destino.resolve("aar"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            // For example, androidx.test.core-1.aar gives the folder name androidx.test.core-1,
            // and its classes go to test-classes rather than classes.
            String nombre = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path clases = destino.resolve(nombre.startsWith("androidx.test.") ? "test-classes" : "classes");
            Path res = libres.resolve(nombre);
            String paquete = null;
            boolean conR = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ unpack into the same class folder, so
                    // a later jar replaces same-named class files.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        desempacar(zip.getInputStream(e), clases);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(texto(zip.getInputStream(e)));
                        if (m.find()) paquete = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // An R.txt that is missing or blank leaves conR false, so a library
                        // without resources gets no R class through --extra-packages.
                        conR = !texto(zip.getInputStream(e)).isBlank();
                    } else if (n.startsWith("res/") && !versionNueva(n)) {
                        // Stripping the "res/" prefix maps res/values/x.xml to
                        // res-lib/<name>/values/x.xml; entries in -v30 and newer folders never
                        // reach this branch.
                        Path p = res.resolve(n.substring(4));
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p); }
                    }
                }
            }
            // A package is added only when the AAR has both a non-blank R.txt and a package
            // attribute in its manifest.
            if (conR && paquete != null) paquetes.add(paquete);
            if (Files.isDirectory(res)) {
                carpetas.add(res);
                // Macros from every library are collected before any folder is adapted, so a
                // reference can use a macro defined in a different AAR.
                recogerMacros(res, macros);
            }
        }
        for (Path res : carpetas) adaptar(res, atributos, macros);

        // Type to field name to id, read from the project's own R.java; this map is both the
        // source of public.xml and the expected values for the final check.
        Map<String, Map<String, Long>> ids = idsDeR(base.resolve("src/main/java/com/evlavex/pos/R.java"));
        Path publico = destino.resolve("public-res/values/public.xml");
        Files.createDirectories(publico.getParent());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Los ids de los layouts se declaran también aquí: public.xml solo fija lo ya definido.
        ids.getOrDefault("id", Map.of()).keySet().forEach(id -> xml.append("    <item type=\"id\" name=\"" + id + "\"/>\n"));
        // Each field becomes a public entry with its id as eight hex digits; for example,
        // 2130771968 is written as id="0x7f010000". Style fields use dots, so Theme_Pos becomes
        // Theme.Pos, because R field names cannot contain dots.
        ids.forEach((tipo, campos) -> campos.forEach((campo, id) -> xml.append(String.format(
                "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", tipo,
                tipo.equals("style") ? campo.replace('_', '.') : campo, id))));
        Files.writeString(publico, xml.append("</resources>\n"));

        Path generado = destino.resolve("generated-sources/aapt");
        borrar(generado);
        Files.createDirectories(generado);
        // -m with -J writes R classes into package folders under generated-sources/aapt, and -F
        // writes the linked package. The project res comes first, followed by public-res and the
        // library folders. --auto-add-overlay lets those later folders add resources that are not
        // in earlier ones.
        List<String> orden = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-J", generado.toString(), "-F", destino.resolve("app.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "--extra-packages", String.join(":", paquetes),
                "-S", base.resolve("src/main/res").toString(), "-S", publico.getParent().getParent().toString()));
        // Library folders are appended in the same sorted order in which they were unpacked.
        for (Path c : carpetas) { orden.add("-S"); orden.add(c.toString()); }
        // inheritIO sends aapt output to the build log, and a non-zero exit stops the build before
        // any id is compared.
        Process p = new ProcessBuilder(orden).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt falló");

        // El R.java propio es el del proyecto: el de aapt solo sirve para comprobar los ids.
        Path propio = generado.resolve("com/evlavex/pos/R.java");
        // The generated file is read before deletion, so only the project's R.java is compiled;
        // library R classes in generado stay.
        Map<String, Map<String, Long>> enlazados = idsDeR(propio);
        Files.delete(propio);
        List<String> movidos = new ArrayList<>();
        // A field that got a different id, or that aapt no longer produces (real is null), is
        // listed; every mismatch is reported in one exception.
        ids.forEach((tipo, campos) -> campos.forEach((campo, id) -> {
            Long real = enlazados.getOrDefault(tipo, Map.of()).get(campo);
            if (!id.equals(real)) movidos.add(tipo + "/" + campo + ": R.java " + id + ", aapt " + real);
        }));
        if (!movidos.isEmpty()) throw new IllegalStateException("ids movidos:\n" + String.join("\n", movidos));
    }

    /** Atributos públicos del framework con el que se enlaza. */
    static Set<String> atributosDeAndroid(String framework) throws Exception {
        // The whole dump is read before waitFor, so aapt cannot block on a full output pipe while
        // this method waits for it.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).start();
        Set<String> nombres = new HashSet<>();
        // Only attributes of the android package on spec lines with exactly this flags value are
        // collected; adaptar strips every other android: attribute as unknown.
        Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000")
                .matcher(texto(p.getInputStream()));
        while (m.find()) nombres.add(m.group(1));
        p.waitFor();
        return nombres;
    }

    /** Carpetas -v30 y superiores: aapt enlaza contra API 29. */
    static boolean versionNueva(String entrada) {
        // res/drawable-v31/a.xml gives 31 and is skipped, res/values-night-v21/b.xml gives 21 and
        // is kept, and a folder with no -vN qualifier is always kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(-|/)").matcher(entrada);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    /**
     * Group 1 is the macro name and group 2 its text up to the next tag; trailing whitespace is
     * part of the match, so the removal in adaptar leaves no blank lines.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");

    /**
     * put overwrites, so with the sorted AAR order the last library defining a name wins.
     */
    static void recogerMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : archivos(res, "values")) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** Lo que el aapt v1 no acepta de estas librerías, reescrito. */
    static void adaptar(Path res, Set<String> atributos, Map<String, String> macros) throws Exception {
        List<Path> todos;
        // The file list is taken before the loop, so files that sacarEnLinea creates during it are
        // not visited by this pass.
        try (Stream<Path> s = Files.walk(res)) { todos = s.filter(Files::isRegularFile).filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : todos) {
            String carpeta = f.getParent().getFileName().toString();
            String t = Files.readString(f), original = t;
            // @macro/x: se sustituye (las macros pueden citar otras).
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                // Each pass expands one level. If @macro/a expands to @macro/b, the second pass
                // resolves b; chains deeper than five levels keep their last reference.
                t = Pattern.compile("@macro/([\\w.]+)").matcher(t).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            }
            // Macro definitions are removed after substitution, since aapt v1 does not know the
            // macro element.
            t = MACRO.matcher(t).replaceAll("");
            // Atributos android: que API 29 no tiene: fuera de estilos y de las etiquetas.
            t = reemplazar(t, "<item name=\"android:(\\w+)\"[^>]*?(/>|>[^<]*</item>)", m ->
                    atributos.contains(m.group(1)) ? m.group() : "");
            // The match includes the preceding whitespace, so removing android:foo="1" from a tag
            // leaves no double space.
            t = reemplazar(t, "\\sandroid:(\\w+)=\"[^\"]*\"", m ->
                    atributos.contains(m.group(1)) ? m.group() : "");
            // These rewrites apply only in values folders. An unknown android:foo in
            // declare-styleable becomes android_foo with a broad format, while a known one keeps
            // only its name and loses any other attributes.
            if (carpeta.startsWith("values")) {
                // Both the self-closing and the empty-pair forms of an id element become the same
                // item of type id.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A dimension ending in % becomes a fraction item: for example, a dimen named w
                // with value 50% turns into item type="dimen" format="fraction".
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // En declare-styleable los android: se citan sin format; los que API 29 no tiene
                // pasan a un atributo local con el mismo campo R (Estilo_android_x).
                t = reemplazar(t, "<attr\\s[^>]*?name=\"android:(\\w+)\"[^>]*?(/>|>)", m -> atributos.contains(m.group(1))
                        ? "<attr name=\"android:" + m.group(1) + "\"" + m.group(2)
                        : "<attr name=\"android_" + m.group(1) + "\" format=\"reference|float|dimension|color|boolean|integer|string\"" + m.group(2));
            }
            // In layouts, @id/ references become @+id/, so an id that is only referenced is
            // created rather than failing the link.
            if (carpeta.startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            // Inline aapt:attr blocks are moved into their own files by sacarEnLinea.
            if (t.contains("<aapt:attr")) t = sacarEnLinea(f, t);
            // A file is written only if some rewrite changed it.
            if (!t.equals(original)) Files.writeString(f, t);
        }
        // Un atributo local solo puede definirse una vez (con format) en todo el enlace.
        definirUnaVez(res);
    }

    /**
     * This set is shared by every definirUnaVez call in one run, across all library folders; add
     * returns false for a name already seen.
     */
    static final Set<String> locales = new HashSet<>();

    /**
     * The first android_x definition found, in sorted AAR order, keeps its format. A later
     * definition of the same name loses only its format attribute and keeps the rest of the tag.
     */
    static void definirUnaVez(Path res) throws IOException {
        for (Path f : archivos(res, "values")) {
            String t = Files.readString(f);
            String n = reemplazar(t, "<attr name=\"(android_\\w+)\" format=\"[^\"]*\"", m ->
                    locales.add(m.group(1)) ? m.group() : "<attr name=\"" + m.group(1) + "\"");
            if (!n.equals(t)) Files.writeString(f, n);
        }
    }

    /** Cada {@code <aapt:attr name="android:x">} en línea pasa a un archivo propio. */
    static String sacarEnLinea(Path f, String t) throws IOException {
        // Group 3 captures the root tag name, so the lazy body ends at its matching close tag; the
        // second alternative handles a self-closing root.
        Pattern enLinea = Pattern.compile("<aapt:attr name=\"android:(\\w+)\">\\s*(<(\\w[\\w-]*)[\\s\\S]*?</\\3>|<[^>]*/>)\\s*</aapt:attr>");
        String nombre = f.getFileName().toString().replace(".xml", "");
        int n = 0;
        Matcher m;
        // The matcher is rebuilt on each pass because t changes, and each pass handles the first
        // remaining inline block.
        while ((m = enLinea.matcher(t)).find()) {
            String attr = m.group(1), cuerpo = m.group(2);
            // drawable and interpolator map to folders of the same name, and any other attribute
            // name goes to animator.
            String tipo = attr.equals("drawable") ? "drawable" : attr.equals("interpolator") ? "interpolator" : "animator";
            // For example, the first inline drawable of res-lib/x/drawable/btn.xml becomes
            // res-lib/x/drawable/btn__0.xml, and the next inline block becomes btn__1.xml.
            String archivo = nombre + "__" + (n++);
            Path nuevo = f.getParent().getParent().resolve(tipo).resolve(archivo + ".xml");
            Files.createDirectories(nuevo.getParent());
            // The android namespace is declared on the new root, because the extracted body no
            // longer sits inside the original file's declaration.
            cuerpo = cuerpo.replaceFirst("^<([\\w-]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
            Files.writeString(nuevo, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + cuerpo);
            // El atributo va en la etiqueta que abría el aapt:attr.
            String antes = t.substring(0, m.start());
            // The attribute goes just before the last '>' preceding the block, or before '/>' when
            // that tag is self-closing. For example, a target tag named x gains
            // android:animation="@animator/f__0".
            int cierre = antes.lastIndexOf('>');
            boolean sola = antes.charAt(cierre - 1) == '/';
            t = antes.substring(0, sola ? cierre - 1 : cierre) + " android:" + attr + "=\"@" + tipo + "/" + archivo + "\""
                    + antes.substring(sola ? cierre - 1 : cierre) + t.substring(m.end());
        }
        return t;
    }

    /** Campos de cada clase interna de un R.java: tipo → nombre → id. */
    static Map<String, Map<String, Long>> idsDeR(Path r) throws IOException {
        // TreeMap keeps both levels sorted, so public.xml and the list of moved ids come out in a
        // stable order.
        Map<String, Map<String, Long>> ids = new TreeMap<>();
        String tipo = null;
        for (String linea : Files.readAllLines(r)) {
            // tipo changes at each inner class header, and fields seen before any class are
            // ignored.
            Matcher clase = Pattern.compile("static final class (\\w+)").matcher(linea);
            // int[] fields do not match, because "int" must be followed by a space. Long.decode
            // reads both 0x7f010000 and plain decimal values.
            Matcher campo = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(linea);
            if (clase.find()) tipo = clase.group(1);
            else if (campo.find() && tipo != null) ids.computeIfAbsent(tipo, k -> new TreeMap<>())
                    .put(campo.group(1), Long.decode(campo.group(2)));
        }
        return ids;
    }

    /**
     * quoteReplacement makes any $ or \ in the returned text literal rather than a group
     * reference.
     */
    static String reemplazar(String t, String patron, java.util.function.Function<MatchResult, String> f) {
        return Pattern.compile(patron).matcher(t).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    /**
     * The prefix is tested against the parent folder name, so "values" also matches values-v21 and
     * values-night.
     */
    static List<Path> archivos(Path res, String prefijo) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(f -> f.toString().endsWith(".xml")
                    && f.getParent().getFileName().toString().startsWith(prefijo)).collect(Collectors.toList());
        }
    }

    /**
     * Each entry is copied to the same relative path with REPLACE_EXISTING, so a later jar
     * overwrites a same-named class. Files.copy reads the stream only to the end of the current
     * entry.
     */
    static void desempacar(InputStream jar, Path destino) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path p = destino.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The stream is always closed, and bytes are decoded as UTF-8.
     */
    static String texto(InputStream in) throws IOException {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * A missing path is a no-op. Walking in reverse order deletes children before their parent
     * directories.
     */
    static void borrar(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
