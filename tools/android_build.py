#!/usr/bin/env python3
"""The Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR that Maven resolved (target/aars-main.txt, target/aars-all.txt): classes.jar
   and libs/*.jar into target/classes (test-only AARs into target/test-classes); res/ is kept for aapt.
2. Rewrites the AARs' aapt2-era values XML so that aapt v1 reads it, and declares every @+id.
3. Pins the ids of the committed androidx.recyclerview / androidx.cardview R classes, and one entry
   of every resource type, so that the ids the code was written with (res/values/public.xml) keep their values.
4. Runs aapt: target/resources.ap_, the R of ani.appworld (and of the packages that import an R of
   their own), and for each AAR package an R with only its symbols, valued from the app's table.
5. Writes the test config Robolectric reads (manifest, resource apk, package).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
GEN = os.path.join(T, "generated-sources", "r")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "ani.appworld"
# Packages of this code that import an R of their own name.
EXTRA_PACKAGES = ["io.presage", "com.smaato.sdk", "com.ironsource.sdk.mediation",
                  "ani.appworld.es", "ani.appworld.vi"]
# Library R classes that the project commits: no R is generated for them, their ids are pinned.
COMMITTED_R = {"androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java",
               "androidx.cardview": "src/main/java/androidx/cardview/R.java"}
# Type slots: attr must stay 0x04; every type present gets a pinned entry.
SLOTS = ["animator", "array", "attr", "bool", "color", "dimen", "drawable", "font", "fraction",
         "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string",
         "style", "transition", "xml", "anim", "navigation"]


def read_list(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack(aars, main):
    out = []
    for i, aar in enumerate(aars):
        d = os.path.join(T, "aars", "%03d-%s" % (i, os.path.basename(aar)[:-4]))
        if not os.path.exists(os.path.join(d, ".done")):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            open(os.path.join(d, ".done"), "w").close()
        dest = os.path.join(T, "classes" if aar in main else "test-classes")
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if not n.endswith("/") and not n.startswith("META-INF/"):
                            z.extract(n, dest)
        out.append((d, aar))
    return out


def fix_values(res):
    """aapt2-era values XML -> aapt v1."""
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', s)
        t = re.sub(r"<attr\s+[^>]*name=\"android:[^>]*>",
                   lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), t)
        t = re.sub(r"<item\s+name=\"android:lStar\"[^<]*</item>", "", t)
        t = re.sub(r"<attr\s+name=\"android:lStar\"\s*/>", "", t)
        t = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", t)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
    for f in glob.glob(os.path.join(res, "color*", "*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", s)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def resources_of(res_dirs):
    """(type, name) of every resource in the res dirs, and every @+id."""
    found, ids = set(), set()
    for res in res_dirs:
        for sub in os.listdir(res):
            p = os.path.join(res, sub)
            if not os.path.isdir(p):
                continue
            kind = sub.split("-")[0]
            for f in os.listdir(p):
                fp = os.path.join(p, f)
                if kind != "values":
                    found.add((kind, os.path.splitext(f.replace(".9.png", ".png"))[0]))
                if f.endswith(".xml"):
                    try:
                        s = open(fp, encoding="utf-8").read()
                    except UnicodeDecodeError:
                        continue
                    ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", s))
                    if kind == "values":
                        for tag, name in re.findall(r"<(string|color|dimen|bool|integer|style|attr|declare-styleable|array|string-array|integer-array|plurals|drawable|fraction)\s+name=\"([^\"]+)\"", s):
                            t = {"declare-styleable": None, "string-array": "array",
                                 "integer-array": "array"}.get(tag, tag)
                            if t and not name.startswith("android:"):
                                found.add((t, name))
                        for t, name in re.findall(r"<item\s+type=\"([a-z]+)\"\s+name=\"([^\"]+)\"", s):
                            found.add((t, name))
                        for name, t in re.findall(r"<item\s+name=\"([^\"]+)\"\s+type=\"([a-z]+)\"", s):
                            found.add((t, name))
                        for body in re.findall(r"<declare-styleable[^>]*>(.*?)</declare-styleable>", s, re.S):
                            for name in re.findall(r"<attr\s+name=\"([^\"]+)\"", body):
                                if not name.startswith("android:"):
                                    found.add(("attr", name))
    return found, ids


def committed_ids():
    pins = {}
    for pkg, path in COMMITTED_R.items():
        src = open(os.path.join(ROOT, path), encoding="utf-8").read()
        for m in re.finditer(r"class\s+(\w+)\s*\{(.*?)\n\s*\}", src, re.S):
            kind = m.group(1)
            if kind == "styleable":
                continue
            for name, val in re.findall(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", m.group(2)):
                name = name.replace("_", ".") if kind == "style" else name
                pins[(kind, name)] = int(val, 0)
    return pins


def app_pins():
    pins = {}
    for f in glob.glob(os.path.join(APP_RES, "values", "public*.xml")):
        for t, name, val in re.findall(r"<public\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"\s+id=\"(0x[0-9a-fA-F]+)\"", open(f).read()):
            pins[(t, name)] = int(val, 16)
    return pins


def main():
    os.makedirs(T, exist_ok=True)
    main_aars = read_list("aars-main.txt")
    all_aars = read_list("aars-all.txt") or main_aars
    unpacked = unpack(all_aars, set(main_aars))
    dirs = [d for d, aar in unpacked if aar in main_aars]
    aar_res = []
    for d in dirs:
        r = os.path.join(d, "res")
        if os.path.isdir(r):
            fix_values(r)
            aar_res.append(r)

    found, ids = resources_of([APP_RES] + aar_res)
    extra = os.path.join(T, "extra-res", "values")
    shutil.rmtree(os.path.dirname(extra), ignore_errors=True)
    os.makedirs(extra)
    with open(os.path.join(extra, "ids.xml"), "w") as f:
        f.write("<resources>\n")
        for i in sorted(ids - {n for t, n in found if t == "id"}):
            f.write('  <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")
    found |= {("id", i) for i in ids}

    pins = committed_ids()
    taken = dict(app_pins())
    pins = {k: v for k, v in pins.items() if k not in taken}
    used = set(taken.values()) | set(pins.values())
    types = {t for t, n in found}
    pinned_types = {t for t, n in list(taken) + list(pins)}
    for t in sorted(types - pinned_types):
        slot = SLOTS.index(t) + 2
        name = sorted(n for k, n in found if k == t)[0]
        entry = 0
        while (0x7f000000 | slot << 16 | entry) in used:
            entry += 1
        pins[(t, name)] = 0x7f000000 | slot << 16 | entry
        used.add(pins[(t, name)])
    with open(os.path.join(extra, "public-generated.xml"), "w") as f:
        f.write("<resources>\n")
        for (t, n), v in sorted(pins.items()):
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, v))
        f.write("</resources>\n")

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    symbols = os.path.join(T, "symbols")
    shutil.rmtree(symbols, ignore_errors=True)
    os.makedirs(symbols)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", APP_RES, "-S", os.path.dirname(extra)]
    for r in aar_res:
        cmd += ["-S", r]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["--extra-packages", ":".join(EXTRA_PACKAGES), "-J", GEN,
            "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", symbols]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)

    table = {}
    for line in open(os.path.join(symbols, "R.txt")):
        parts = line.split(" ", 3)
        table[(parts[1], parts[2])] = line.rstrip("\n").split(" ", 3)
    for (kind, name), v in committed_ids().items():
        name = name.replace(".", "_")
        got = table.get((kind, name))
        if not got or int(got[3], 0) != v:
            sys.exit("committed R id %s/%s = 0x%08x, the table has %s" % (kind, name, v, got and got[3]))

    # An R for each AAR package, with only its own symbols.
    done = {PACKAGE} | set(EXTRA_PACKAGES) | set(COMMITTED_R)
    for d in dirs:
        rtxt, man = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.exists(man)):
            continue
        pkg = re.search(r"package=\"([^\"]+)\"", open(man, encoding="utf-8").read()).group(1)
        if pkg in done:
            continue
        done.add(pkg)
        kinds = {}
        for line in open(rtxt):
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in table:
                kinds.setdefault(parts[1], []).append(table[(parts[1], parts[2])])
        out = os.path.join(GEN, *pkg.split("."))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % pkg)
            for kind, rows in sorted(kinds.items()):
                f.write("  public static final class %s {\n" % kind)
                for jt, k, n, v in rows:
                    if jt == "int[]":
                        f.write("    public static final int[] %s = %s;\n" % (n, v))
                    else:
                        f.write("    public static final int %s = %s;\n" % (n, v))
                f.write("  }\n")
            f.write("}\n")

    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=%s\n" % PACKAGE)


if __name__ == "__main__":
    main()
