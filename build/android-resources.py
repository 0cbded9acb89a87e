#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): puts each AAR's classes on the class path
(unpacked into target/classes), copies each AAR's res/ with the rewrites that Debian's aapt needs,
and links the app's and the libraries' resources into target/resources.ap_ and R.java files."""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
TARGET = "target"
AARS = os.path.join(TARGET, "aars")
LIB_RES = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")
MANIFEST = "src/main/AndroidManifest.xml"
APP_RES = "src/main/res"
APK = os.path.join(TARGET, "resources.ap_")


def unpack_classes(aar, z):
    os.makedirs(CLASSES, exist_ok=True)
    for name in z.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(z.open(name)) as jar:
                for entry in jar.namelist():
                    if not entry.endswith("/") and not entry.startswith("META-INF/"):
                        jar.extract(entry, CLASSES)


def rewrite_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<macro\b[^>]*/>", "", text)
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr\s+name=\"(android:[^\"]+)\"\s+format=\"[^\"]*\"", r'<attr name="\1"', text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            key = line.strip()
            if key.startswith("<attr ") and key.endswith("/>"):
                if key in seen:
                    continue
                seen.add(key)
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, text, flags=re.S)


def copy_res(z, dest):
    for name in z.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        folder = name.split("/")[1]
        m = re.search(r"-v(\d+)(-|$)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        data = z.read(name)
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            if folder.startswith("values"):
                text = rewrite_values(text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = text.replace('<attr name="android:lStar"/>', '<attr name="lStarCompat" format="float"/>')
            text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
            data = text.encode("utf-8")
        path = os.path.join(dest, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)


def newest(paths):
    stamp = 0
    for top in paths:
        for root, _, files in os.walk(top):
            for f in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(root, f)))
    return stamp


def main():
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(AARS)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        dest = os.path.join(LIB_RES, name)
        done = os.path.join(dest, ".done")
        with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
            if not os.path.exists(done):
                shutil.rmtree(dest, ignore_errors=True)
                os.makedirs(dest)
                copy_res(z, dest)
                unpack_classes(aar, z)
                with open(os.path.join(dest, "AndroidManifest.xml"), "wb") as f:
                    f.write(z.read("AndroidManifest.xml"))
                open(done, "w").close()
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r"package=\"([^\"]+)\"", manifest).group(1))
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
    if os.path.exists(APK) and os.path.getmtime(APK) > newest([APP_RES, MANIFEST, "build"]) \
            and os.path.isdir(GEN):
        return
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", APP_RES]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--extra-packages", ":".join(sorted(set(packages))), "-F", APK]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(GEN):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            open(path, "w", encoding="utf-8").write(text.replace("_lStarCompat", "_android_lStar"))


if __name__ == "__main__":
    main()
