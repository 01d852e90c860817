#!/usr/bin/env python3
"""Runs the one aapt pass over the app's resources and every library's, then writes:
- R for com.pelvovel.goldcamera.root and com.pelvovel.cameraplus.ui (one id space, straight from aapt);
- each library's R, with only its own names (from its R.txt) and the ids aapt gave them in the app;
- the resource apk (with the app's assets) and the test_config.properties that Robolectric's binary resource mode reads.
Usage: resources.py ROOT_DIR AAR_DIR TARGET_DIR
"""
import os
import re
import subprocess
import sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.pelvovel.goldcamera.root"
UI_PACKAGE = "com.pelvovel.cameraplus.ui"


def read_symbols(path):
    """R.txt rows: 'int[] styleable Name { 0x.., .. }' or 'int type name value'."""
    rows = []
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                rows.append(tuple(parts))
    return rows


def library_package(aar):
    with open(os.path.join(aar, "AndroidManifest.xml")) as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def write_library_r(gen, package, names, values):
    by_type = {}
    for kind, rtype, name, _ in names:
        value = values.get((rtype, name))
        if value is None:
            continue
        by_type.setdefault(rtype, []).append("        public static %s %s = %s;" % (kind, name, value))
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(by_type):
            f.write("    public static final class %s {\n%s\n    }\n" % (rtype, "\n".join(sorted(set(by_type[rtype])))))
        f.write("}\n")


def main():
    root, aar_dir, target = sys.argv[1:4]
    gen = os.path.join(target, "generated-sources", "r")
    symbols = os.path.join(target, "symbols")
    os.makedirs(gen, exist_ok=True)
    os.makedirs(symbols, exist_ok=True)
    aars = sorted(os.path.join(aar_dir, d) for d in os.listdir(aar_dir)
                  if os.path.isdir(os.path.join(aar_dir, d)))
    res_dirs = [os.path.join(root, "src", "main", "res")]
    res_dirs += [os.path.join(a, "res") for a in aars
                 if os.path.isdir(os.path.join(a, "res")) and os.listdir(os.path.join(a, "res"))]
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "--custom-package", APP_PACKAGE, "--extra-packages", UI_PACKAGE,
           "--output-text-symbols", symbols, "-F", apk]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    # aapt can print errors and still exit 0 on some of them, or the reverse: its exit code is what counts.
    if subprocess.call(cmd) != 0:
        sys.exit("aapt failed")

    app_rows = read_symbols(os.path.join(symbols, "R.txt"))
    values = {(rtype, name): value.strip() for _, rtype, name, value in app_rows}
    by_package = {}
    for a in aars:
        rtxt = os.path.join(a, "R.txt")
        if os.path.isfile(rtxt) and os.path.getsize(rtxt):
            by_package.setdefault(library_package(a), []).extend(read_symbols(rtxt))
    for package, names in by_package.items():
        if package not in (APP_PACKAGE, UI_PACKAGE):
            write_library_r(gen, package, names, values)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
