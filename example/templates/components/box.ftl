<div class="${cssClass} ${model.type}">${text}</div>
