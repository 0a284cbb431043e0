#!/usr/bin/env python3
"""Builds PassMaker: installs the stand-ins in stubs/, then compiles, tests and packages the
plug-in into target/PassMaker.jar.

  python3 build.py [--cloudflare-url URL]

--cloudflare-url puts URL into the jar's config.yml as the default cloudflare.url (the address of
the PassMaker site); without it the value stays empty.
"""
import argparse
import os
import subprocess
import sys


def main():
    parser = argparse.ArgumentParser(description="Build and test PassMaker.")
    parser.add_argument("--cloudflare-url", default="", help="default cloudflare.url of the jar's config.yml")
    args = parser.parse_args()
    if "'" in args.cloudflare_url:
        parser.error("the URL may not contain a single quote")
    os.chdir(os.path.dirname(os.path.abspath(__file__)))
    steps = [
        ["mvn", "-B", "-q", "-f", "stubs/pom.xml", "install"],
        ["mvn", "-B", "package", "-Dcloudflare.url=" + args.cloudflare_url],
    ]
    for step in steps:
        if subprocess.run(step).returncode != 0:
            return 1
    return 0


if __name__ == "__main__":
    sys.exit(main())
