#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AAR dependencies, puts their classes on the
class path (target/classes, or target/test-classes for test-only AARs), compiles src/main/res with every
library's res through Debian's aapt into target/app.ap_ and R.java, and tells Robolectric where they are."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = sys.argv[1]
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def unpack(aar, dest, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(dest, name)
    if not os.path.exists(os.path.join(out, ".done")):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        fix_values(os.path.join(out, "res"))
        open(os.path.join(out, ".done"), "w").close()
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith("META-INF/") and not entry.endswith("/"):
                        z.extract(entry, classes_dir)
    return out


def fix_values(res):
    """Rewrites AAPT2-only values into aapt1's dialect and declares every @+id of the library."""
    if not os.path.isdir(res):
        return
    ET.register_namespace("android", ANDROID_NS)
    ids = set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', text)
            root = ET.fromstring(text)
            for styleable in root.iter("declare-styleable"):
                seen = set()
                for attr in list(styleable.findall("attr")):
                    name = attr.get("name")
                    if name in seen:
                        styleable.remove(attr)
                        continue
                    seen.add(name)
                    if name.startswith("android:"):
                        attr.attrib.pop("format", None)
            ET.ElementTree(root).write(path, encoding="utf-8", xml_declaration=True)
    if ids:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "aapt1-ids.xml"), "w") as f:
            f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aars", "all", "*.aar")))
                 if os.path.basename(a) not in main_names]
    unpacked = [unpack(a, os.path.join(TARGET, "aar"), os.path.join(TARGET, "classes")) for a in main_aars]
    for a in test_aars:
        unpack(a, os.path.join(TARGET, "aar"), os.path.join(TARGET, "test-classes"))

    res_dirs, packages = [], []
    for out in unpacked:
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
            if package and package not in packages and package != APP_PACKAGE:
                packages.append(package)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "--extra-packages", ":".join(packages),
            "-F", os.path.join(TARGET, "app.ap_")]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "app.ap_"))
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
