#!/usr/bin/env python3
"""Claude Code PostToolUse hook: reports the file that a Write, Edit, MultiEdit or NotebookEdit
call wrote to the IDE, over its built-in server. Exits 0 quietly when anything is missing."""
import hashlib
import json
import os
import sys
import tempfile
import time
import urllib.request


def main():
    try:
        data = json.load(sys.stdin)
    except ValueError:
        return
    tool_input = data.get("tool_input") or {}
    file_path = tool_input.get("file_path") or tool_input.get("notebook_path")
    project_dir = os.environ.get("CLAUDE_PROJECT_DIR") or data.get("cwd")
    if not file_path or not project_dir:
        return
    # The IDE names the port file after the md5 of the project directory's path.
    digest = hashlib.md5(os.path.abspath(project_dir).encode("utf-8")).hexdigest()
    try:
        with open(os.path.join(tempfile.gettempdir(), digest + "-provenance-port.txt")) as port_file:
            port = int(port_file.read().strip())
    except (OSError, ValueError):
        return
    body = json.dumps({"file_path": file_path, "timestamp": int(time.time() * 1000)}).encode("utf-8")
    request = urllib.request.Request(f"http://localhost:{port}/api/provenance/call", data=body,
                                     headers={"Content-Type": "application/json"}, method="POST")
    try:
        urllib.request.urlopen(request, timeout=2).close()
    except Exception:
        pass


if __name__ == "__main__":
    main()
    sys.exit(0)
