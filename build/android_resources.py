#!/usr/bin/env python3
"""Android part of the Maven build (there is no Android Gradle plugin here).

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote the AAR lists:
 1. unpack each AAR's classes (compile AARs into target/classes, test-only ones into target/test-classes);
 2. compile the libraries' res/ and src/main/res with Debian's aapt2 (API 29 framework), expanding <macro>s first;
 3. link them once into target/app.apk, keeping the checked-in R.java ids (--stable-ids), against
    framework-res.apk plus a small generated apk with the framework resources API 29 lacks;
 4. merge the libraries' manifests into the app's, generate the libraries' R classes with the final ids,
    and write com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE, M2 = sys.argv[1], sys.argv[2]
T = os.path.join(BASE, "target")
APP_PACKAGE = "com.alrorix.android2"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
A = "{%s}" % ANDROID_NS
CHECKED_IN_R = {APP_PACKAGE: "src/main/java/com/alrorix/android2/R.java",
                "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java",
                "androidx.coordinatorlayout": "src/main/java/androidx/coordinatorlayout/R.java"}
ET.register_namespace("android", ANDROID_NS)
ET.register_namespace("tools", "http://schemas.android.com/tools")


def run(*cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    return p.returncode, p.stdout + p.stderr


def must(*cmd):
    rc, out = run(*cmd)
    if rc:
        sys.exit("failed: %s\n%s" % (" ".join(cmd[:3]), out))
    return out


def read_list(name):
    path = os.path.join(T, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aar", name)
    if not os.path.exists(os.path.join(out, ".done")):
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        open(os.path.join(out, ".done"), "w").close()
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    return name, out


def expand_macros(res):
    """aapt2 v10 predates <macro>: replace each @macro/x by its value and drop the definitions."""
    macros, files = {}, []
    for root, _, names in os.walk(res):
        for n in names:
            if n.endswith(".xml"):
                files.append(os.path.join(root, n))
    for f in files:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    if not macros:
        return
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def compile_res(name, res):
    out = os.path.join(T, "aapt", name + ".zip")
    if not os.path.exists(out) or name == "app":
        must("aapt2", "compile", "--dir", res, "-o", out)
    return out


def stable_ids():
    """The checked-in R.java files, back to resource names, as aapt2 --stable-ids lines."""
    lines, fields = [], {}
    for package, path in CHECKED_IN_R.items():
        rtype = None
        for line in open(os.path.join(BASE, path), encoding="utf-8"):
            m = re.search(r"static final class (\w+)", line)
            if m:
                rtype = m.group(1)
            m = re.search(r"public static int (\w+) = (-?0x[0-9a-fA-F]+|-?\d+);", line)
            if m and rtype != "styleable":
                fields[(package, rtype, m.group(1))] = int(m.group(2), 0)
    for (package, rtype, field), value in sorted(fields.items(), key=lambda kv: kv[1]):
        name = field if rtype == "id" else field.replace("_", ".") if rtype == "style" else field
        lines.append("%s:%s/%s = 0x%08x" % (APP_PACKAGE, rtype, name, value & 0xffffffff))
    path = os.path.join(T, "stable-ids.txt")
    open(path, "w").write("\n".join(sorted(set(lines))) + "\n")
    return path, fields


def framework_supplement(missing):
    """A small framework-package apk declaring, with their official ids, the public android: resources
    newer than API 29 that the libraries reference. The ids come from android.R of the android-all jar."""
    jar = os.path.join(M2, "org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar")
    known = {(t, n.replace(".", "_")) for t, n in re.findall(r"resource 0x01\w+ (\w+)/([\w.]+)", must("aapt2", "dump", "resources", FRAMEWORK))}
    missing = missing - known
    values, publics = [], []
    for rtype in sorted({t for t, _ in missing}):
        rc, out = run("javap", "-constants", "-cp", jar, "android.R$" + rtype)
        ids = dict(re.findall(r"static final int (\w+) = (-?\d+);", out))
        for t, name in sorted(missing):
            if t != rtype or name not in ids:
                continue
            if rtype == "attr":
                values.append('<attr name="%s"/>' % name)
            elif rtype == "color":
                values.append('<color name="%s">#ff808080</color>' % name)
            elif rtype == "dimen":
                values.append('<dimen name="%s">0dp</dimen>' % name)
            elif rtype == "string":
                values.append('<string name="%s"></string>' % name)
            elif rtype == "style":
                values.append('<style name="%s"/>' % name.replace("_", "."))
            else:
                values.append('<item type="%s" name="%s"/>' % (rtype, name))
            publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (rtype, name.replace("_", ".") if rtype == "style" else name, int(ids[name]) & 0xffffffff))
    d = os.path.join(T, "framework-supplement")
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(os.path.join(d, "res", "values"))
    open(os.path.join(d, "res", "values", "public.xml"), "w").write(
        "<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(publics)))
    open(os.path.join(d, "AndroidManifest.xml"), "w").write('<manifest package="android"/>\n')
    must("aapt2", "compile", "--dir", os.path.join(d, "res"), "-o", os.path.join(d, "res.zip"))
    apk = os.path.join(d, "supplement.apk")
    must("aapt2", "link", "-x", "-o", apk, "--manifest", os.path.join(d, "AndroidManifest.xml"), os.path.join(d, "res.zip"))
    return apk


def framework_candidates(lib_dirs):
    """Every android: name the libraries' resources mention (filtered against android.R later)."""
    names = set()
    for d in lib_dirs:
        for root, _, files in os.walk(os.path.join(d, "res")):
            for n in files:
                if n.endswith(".xml"):
                    text = open(os.path.join(root, n), encoding="utf-8").read()
                    names |= set(re.findall(r"[@?]android:(\w+)/([\w.]+)", text))
                    names |= {("attr", a) for a in re.findall(r'(?:name="|\s)android:(\w+)', text)}
    return {(t, n.replace(".", "_")) for t, n in names}


def merge_manifests(app_manifest, libs):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    app = root.find("application")
    by_name = {(c.tag, c.get(A + "name")): c for c in app}
    perms = {(c.tag, c.get(A + "name")) for c in root if c.tag.startswith("uses-permission")}
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE)
        lroot = ET.fromstring(text)
        for c in lroot:
            if c.tag.startswith("uses-permission") and (c.tag, c.get(A + "name")) not in perms:
                perms.add((c.tag, c.get(A + "name")))
                root.insert(0, c)
        lapp = lroot.find("application")
        for c in (lapp if lapp is not None else []):
            key = (c.tag, c.get(A + "name"))
            if key in by_name:  # same component in several libraries: merge its children (e.g. meta-data)
                have = {(g.tag, g.get(A + "name")) for g in by_name[key]}
                by_name[key].extend(g for g in c if (g.tag, g.get(A + "name")) not in have)
            else:
                by_name[key] = c
                app.append(c)
    for el in root.iter():
        for k in [k for k in el.attrib if k.startswith("{http://schemas.android.com/tools}")]:
            del el.attrib[k]
    out = os.path.join(T, "AndroidManifest.xml")
    tree.write(out, encoding="utf-8", xml_declaration=True)
    return out


def read_symbols(path):
    ints, arrays = {}, {}
    for line in open(path):
        parts = line.split(None, 3)
        if parts[0] == "int":
            ints[(parts[1], parts[2])] = parts[3].strip()
        elif parts[0] == "int[]":
            arrays[parts[2]] = parts[3].strip()
    return ints, arrays


def write_library_r(package, lib_r_txt, ints, arrays):
    lib_ints, lib_arrays = read_symbols(lib_r_txt)
    types = {}
    for (rtype, name) in lib_ints:
        value = ints.get((rtype, name))
        if value is not None:
            types.setdefault(rtype, []).append("        public static int %s = %s;" % (name, value))
    for name in lib_arrays:
        if name in arrays:
            types.setdefault("styleable", []).append("        public static int[] %s = %s;" % (name, arrays[name]))
    out = os.path.join(T, "generated-sources", "android-r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    body = "".join("    public static final class %s {\n%s\n    }\n" % (t, "\n".join(v)) for t, v in sorted(types.items()))
    open(out, "w").write("package %s;\n\n// Generated by build/android_resources.py\npublic final class R {\n%s}\n" % (package, body))


def main():
    os.makedirs(os.path.join(T, "aapt"), exist_ok=True)
    compile_aars, test_aars = read_list("aar-compile.txt"), read_list("aar-test.txt")
    libs = [unpack(a, os.path.join(T, "classes")) for a in compile_aars]
    for a in test_aars:
        if a not in compile_aars:
            unpack(a, os.path.join(T, "test-classes"))

    flats = []
    for name, d in libs:
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            expand_macros(res)
            flats.append(compile_res(name, res))
    app_res = os.path.join(BASE, "src/main/res")
    if os.path.isdir(app_res):
        flats.append(compile_res("app", app_res))

    ids_file, checked_in = stable_ids()
    manifest = merge_manifests(os.path.join(BASE, "src/main/AndroidManifest.xml"), [d for _, d in libs])
    apk, r_txt = os.path.join(T, "app.apk"), os.path.join(T, "R.txt")
    cmd = ["aapt2", "link", "-o", apk, "--manifest", manifest, "-I", FRAMEWORK, "--auto-add-overlay",
           "--stable-ids", ids_file, "--output-text-symbols", r_txt, "--no-version-vectors"]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for f in flats:
        cmd += ["-R", f]
    rc, out = run(*cmd)
    missing = set()
    while rc:  # aapt2 names some twenty missing framework resources a run: add them and link again
        found = {(t, n.replace(".", "_")) for t, n in re.findall(r"resource android:(\w+)/([\w.]+) (?:not found|is private)", out)}
        if found <= missing:
            break
        missing |= found | framework_candidates([d for _, d in libs])
        rc, out = run(*(cmd[:6] + ["-I", framework_supplement(missing)] + cmd[6:]))
    if rc:
        sys.exit("aapt2 link failed:\n" + out)

    ints, arrays = read_symbols(r_txt)
    wrong = ["%s.R.%s.%s is %d in R.java, %s in the linked resources" % (p, t, n, v, ints[(t, n)])
             for (p, t, n), v in checked_in.items() if (t, n) in ints and int(ints[(t, n)], 16) != v & 0xffffffff]
    if wrong:
        sys.exit("checked-in ids changed:\n" + "\n".join(wrong[:40]))
    shutil.rmtree(os.path.join(T, "generated-sources", "android-r"), ignore_errors=True)
    for name, d in libs:
        lib_r = os.path.join(d, "R.txt")
        if os.path.exists(lib_r) and os.path.getsize(lib_r):
            package = ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package")
            if package not in CHECKED_IN_R:
                write_library_r(package, lib_r, ints, arrays)

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n" % (apk, manifest, APP_PACKAGE))


main()
